package com.lanretia.sandbox.example;

import android.content.Context;

import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.EMMSandboxUtil;
import com.lanretia.sandbox.container.DataContainer;
import com.lanretia.sandbox.container.FileContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The library as the apps use it: the EMM app signs a user in, a client app starts,
 * keeps two values and an encrypted file in its sandbox, and reads them back.
 * Run it with: mvn -q test -Dtest=SandboxExample
 */
@RunWith(RobolectricTestRunner.class)
public class SandboxExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();

		// the EMM app signs the user in
		EMMInternalUtil.initSandbox(context, "alice", "s3cret", "device-42", "token-7");

		// a client app starts and reads the signed-in user
		EMMSandboxUtil.initSandbox(context);
		System.out.println("user name: " + EMMSandboxUtil.getUsername(context));

		DataContainer settings = EMMSandboxUtil.getDataContainer(context, "settings.properties");
		settings.put("city", "Lisbon");
		settings.put("visits", 3);
		System.out.println("city: " + settings.getString("city"));
		System.out.println("visits: " + settings.getInt("visits"));

		FileContainer files = EMMSandboxUtil.getFileContainer(context);
		byte[] note = "meeting at nine".getBytes(StandardCharsets.UTF_8);
		files.putFile(new ByteArrayInputStream(note), "notes/today.txt");
		System.out.println("file notes/today.txt: " + files.getStr("notes/today.txt"));
		System.out.println("file size: " + files.getFileSize("notes/today.txt"));
	}
}
