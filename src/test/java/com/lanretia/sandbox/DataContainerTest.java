/*
 * Robolectric tests of typed data containers in a user's sandbox. They check that a container
 * needs a signed-in user, that values come back in their own types or as defaults, that encryption
 * hides values on disk, that delete clears a key of every type, and that clear removes the file.
 * Each test signs in as "carol", whose data files live under files/emm/carol/data.
 */
package com.lanretia.sandbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanretia.sandbox.container.DataContainer;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.crypt.FileCryptUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataContainerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void signIn() {
		assertTrue(EMMInternalUtil.initSandbox(context, "carol", "pw", "dev", "tok"));
	}

	/**
	 * Reads the raw stored file, to check what actually lands on disk.
	 */
	private String stored(String file) throws Exception {
		return new String(Files.readAllBytes(new File(context.getFilesDir(), "emm/carol/data/" + file).toPath()));
	}

	@Test
	public void containerNeedsASignedInUser() {
		// Before sign-in both utilities give null, including the form whose last argument turns
		// encryption off.
		assertNull(EMMInternalUtil.getDataContainer(context, "a.properties"));
		assertNull(EMMSandboxUtil.getDataContainer(context, "a.properties"));
		assertNull(EMMSandboxUtil.getDataContainer(context, "a.properties", false));
		signIn();
		assertTrue(EMMInternalUtil.getDataContainer(context, "a.properties") != null);
	}

	@Test
	public void valuesComeBackInTheirTypes() {
		signIn();
		DataContainer data = EMMSandboxUtil.getDataContainer(context, "typed.properties");
		// The "=" and ":" test the escaping of the properties file. The comma and quotes in the
		// array test the escaping of JSON.
		assertTrue(data.put("s", "text = with: marks"));
		assertTrue(data.put("i", 42));
		assertTrue(data.put("d", 2.5));
		assertTrue(data.put("b", true));
		assertTrue(data.put("sa", new String[] { "x", "y, \"z\"" }));
		assertTrue(data.put("ia", new Integer[] { 1, -2 }));
		assertTrue(data.put("da", new Double[] { 0.5 }));
		assertTrue(data.put("ba", new Boolean[] { true, false }));

		assertEquals("text = with: marks", data.getString("s"));
		assertEquals(Integer.valueOf(42), data.getInt("i"));
		assertEquals(Double.valueOf(2.5), data.getDouble("d"));
		assertEquals(Boolean.TRUE, data.getBoolean("b"));
		assertArrayEquals(new String[] { "x", "y, \"z\"" }, data.getStringArr("sa"));
		assertArrayEquals(new Integer[] { 1, -2 }, data.getIntArr("ia"));
		assertArrayEquals(new Double[] { 0.5 }, data.getDoubleArr("da"));
		assertArrayEquals(new Boolean[] { true, false }, data.getBooleanArr("ba"));

		// Missing keys return the supplied default, and a present key ignores it.
		assertEquals("dflt", data.getString("none", "dflt"));
		assertEquals(Integer.valueOf(7), data.getInt("none", 7));
		assertEquals(Double.valueOf(1.5), data.getDouble("none", 1.5));
		assertEquals(Boolean.FALSE, data.getBoolean("none", false));
		assertEquals("text = with: marks", data.getString("s", "dflt"));
	}

	@Test
	public void encryptionHidesTheValuesAndANewContainerReadsThem() throws Exception {
		signIn();
		EMMSandboxUtil.getDataContainer(context, "secret.properties").put("city", "Lisbon");
		EMMSandboxUtil.getDataContainer(context, "open.properties", false).put("city", "Porto");
		// Only the container with encryption on keeps the plain text out of its file.
		assertFalse(stored("secret.properties").contains("Lisbon"));
		assertTrue(stored("open.properties").contains("Porto"));
		assertEquals("Lisbon", EMMSandboxUtil.getDataContainer(context, "secret.properties").getString("city"));
		assertEquals("Porto", EMMSandboxUtil.getDataContainer(context, "open.properties", false).getString("city"));
		// Both helpers give the same ciphertext for the same input, so the stored form is
		// deterministic.
		assertEquals(FileCryptUtil.encryptStr("Lisbon"), CryptFileHead.encryptString("Lisbon"));
	}

	@Test
	public void deleteRemovesAKeyOfAnyTypeAndClearRemovesTheFile() throws Exception {
		signIn();
		DataContainer data = EMMSandboxUtil.getDataContainer(context, "wipe.properties");
		data.put("k", 1);
		// The same name is kept under Integer and Boolean[] prefixes at once, and delete must
		// remove both.
		data.put("k", new Boolean[] { true });
		data.put("other", "stays");
		assertTrue(data.delete("k"));
		assertNull(data.getInt("k"));
		assertNull(data.getBooleanArr("k"));
		assertEquals("stays", data.getString("other"));

		// clear deletes the file, yet a later put still succeeds, so the container recreates the
		// file.
		assertTrue(data.clear());
		assertFalse(new File(context.getFilesDir(), "emm/carol/data/wipe.properties").exists());
		assertNull(data.getString("other"));
		assertTrue(data.put("again", "yes"));
		assertEquals("yes", data.getString("again"));
	}

	@Test
	public void aKeyReadAsAnotherTypeOrMissingGivesNull() {
		signIn();
		DataContainer data = EMMSandboxUtil.getDataContainer(context, "types.properties");
		data.put("n", "12");
		// "12" was stored as a String, so reading it as an int or a String array gives null rather
		// than converting it.
		assertNull(data.getInt("n"));
		assertNull(data.getStringArr("n"));
		assertNull(data.getString("missing"));
		assertNull(data.getDoubleArr("missing"));
	}
}
