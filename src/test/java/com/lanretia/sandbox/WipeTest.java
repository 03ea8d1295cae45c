/*
 * Checks the wipe routines against files placed where they look: cache, files dir, per-user
 * folders under files/emm, and external storage. The sandbox paths use a package name other than
 * the running app's, so the routines must find them by that name. After each test the package tree
 * is removed, then the /data/data and /data parents, which delete only if empty.
 */
package com.lanretia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lanretia.sandbox.util.FileControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WipeTest {

	private static final String PACKAGE = "com.example.wipetest";

	private final Context context = RuntimeEnvironment.getApplication();
	private final File emm = new File("/data/data/" + PACKAGE + "/files/emm");

	/**
	 * Creates missing parents. The assertion fails if the file already exists, so a leftover from
	 * an earlier test is caught.
	 */
	private static File touch(File parent, String name) throws Exception {
		File file = new File(parent, name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	@After
	public void removeLayout() {
		FileControl.deleteFile(new File("/data/data/" + PACKAGE));
		new File("/data/data").delete();
		new File("/data").delete();
	}

	@Test
	public void clearAllEmptiesTheFoldersAndTheDatabaseOpensAgain() throws Exception {
		assertTrue(EMMInternalUtil.initSandbox(context, "erin", "pw", "dev", "tok"));
		File external = Environment.getExternalStorageDirectory();
		// Five files: cache, files root, a user's emm folder, external emm, and a second external
		// folder.
		File[] files = { touch(context.getCacheDir(), "c.tmp"), touch(context.getFilesDir(), "top.txt"), touch(context.getFilesDir(), "emm/erin/file/f.txt"),
				touch(external, "emm/erin/x.txt"), touch(external, "vendor/v.txt") };

		EMMInternalUtil.clearAll(context);
		for (File file : files) {
			assertFalse(file.getPath(), file.exists());
		}
		// The external folders themselves must go, not just their contents.
		assertFalse(new File(external, "emm").exists());
		assertFalse(new File(external, "vendor").exists());
		// A new sign-in succeeding and reading back its device ID shows the database opens again
		// after the wipe.
		assertTrue(EMMInternalUtil.initSandbox(context, "frank", "pw", "dev", "tok"));
		assertEquals("dev", EMMInternalUtil.getDeviceID(context));
	}

	@Test
	public void deleteAllFileByPackageRemovesThePackagesSandbox() throws Exception {
		touch(emm, "u1/file/a.txt");
		touch(emm, "u2/data/b.properties");
		assertTrue(EMMInternalUtil.deleteAllFileByPackage(context, PACKAGE));
		assertFalse(emm.exists());
	}

	@Test
	public void eraseDataRemovesThePackagesSandboxAndTheExternalFolder() throws Exception {
		touch(emm, "u1/file/a.txt");
		File external = touch(Environment.getExternalStorageDirectory(), "emm/e.txt");
		EMMInternalUtil.eraseData(context, PACKAGE);
		assertFalse(emm.exists());
		// The parent of e.txt is the external emm folder.
		assertFalse(external.getParentFile().exists());
	}

	@Test
	public void deleteCurrentUserFileRemovesOneUserOrAll() throws Exception {
		touch(emm, "u1/file/a.txt");
		File other = touch(emm, "u2/file/b.txt");
		// A whitespace-only user name returns false and removes nothing.
		assertFalse(FileControl.deleteCurrentUserFile(" ", PACKAGE, false));
		assertTrue(new File(emm, "u1").exists());

		// Only u1 goes; u2's file survives.
		assertTrue(FileControl.deleteCurrentUserFile("u1", PACKAGE, false));
		assertFalse(new File(emm, "u1").exists());
		assertTrue(other.exists());

		// With the flag true, a null user name still succeeds and the whole emm folder is removed.
		assertTrue(FileControl.deleteCurrentUserFile(null, PACKAGE, true));
		assertFalse(emm.exists());
	}
}
