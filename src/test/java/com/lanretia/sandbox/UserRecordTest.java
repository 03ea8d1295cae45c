/*
 * Exercises the signed-in user record. initSandbox with a user name, password, device ID and token
 * writes one user row. The getters, password checks, RC4 value and the user content provider all
 * read that row back. signIn asserts success, so no later assertion runs against an empty record.
 * One test changes the EMM package name that both util classes share, so the @After method puts
 * back the value captured when the test instance was built.
 */
package com.lanretia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanretia.sandbox.container.FileContainer;
import com.lanretia.sandbox.util.EMMSanboxUri;
import com.leagsoft.JBlowSnow.RC4Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserRecordTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read when the instance is constructed, before any test body runs, so it holds the value that
	 * later tests expect.
	 */
	private final String emmPackage = EMMInternalUtil.getEMMPackageName();

	@After
	public void restorePackageName() {
		EMMSandboxUtil.setEMMPackageName(emmPackage);
	}

	private void signIn() {
		assertTrue(EMMInternalUtil.initSandbox(context, "alice", "pw1", "dev1", "tok1"));
	}

	private Cursor userRows(String... projection) {
		// The same "1" suffix is appended for the update URI below. With no selection, the cursor
		// holds whatever rows the provider returns for this URI.
		return context.getContentResolver().query(Uri.parse(EMMSanboxUri.User.URI_QUERY + "1"), projection, null, null, null);
	}

	@Test
	public void signInStoresOneRowWithEncryptedPassword() {
		signIn();
		try (Cursor cursor = userRows("loginstatus", "password")) {
			// A single sign-in must yield exactly one row, with loginstatus "1".
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("1", cursor.getString(0));
			assertNotEquals("pw1", cursor.getString(1));
			assertFalse(cursor.getString(1).isEmpty());
			// as the platforms with the "Crypto" provider stored it
			assertEquals("ZsSCirYAHKbaNvdJ8xx7eg==", cursor.getString(1));
		}
	}

	@Test
	public void signInRefusesBlankFields() {
		// Each call blanks one field (empty, whitespace-only, null, empty), and every one must be
		// refused.
		assertFalse(EMMInternalUtil.initSandbox(context, "", "pw1", "dev1", "tok1"));
		assertFalse(EMMInternalUtil.initSandbox(context, "alice", " ", "dev1", "tok1"));
		assertFalse(EMMInternalUtil.initSandbox(context, "alice", "pw1", null, "tok1"));
		assertFalse(EMMInternalUtil.initSandbox(context, "alice", "pw1", "dev1", ""));
		// A null user name shows that none of the refused calls stored a row.
		assertNull(EMMInternalUtil.getUsername(context));
	}

	@Test
	public void clientInitNeedsASignedInUser() {
		// Client-side init fails until a user row exists.
		assertFalse(EMMSandboxUtil.initSandbox(context));
		signIn();
		assertTrue(EMMSandboxUtil.initSandbox(context));
	}

	@Test
	public void userFactsAreTheSignedInValues() {
		assertNull(EMMInternalUtil.getUsername(context));
		assertNull(EMMInternalUtil.getPassword(context));
		signIn();
		assertEquals("alice", EMMInternalUtil.getUsername(context));
		assertEquals("alice", EMMSandboxUtil.getUsername(context));
		assertEquals("dev1", EMMInternalUtil.getDeviceID(context));
		assertEquals("tok1", EMMInternalUtil.getToken(context));
		assertEquals("pw1", EMMInternalUtil.getPassword(context));
	}

	@Test
	public void checkPasswordAcceptsOnlyTheRightOne() {
		signIn();
		assertTrue(EMMInternalUtil.checkPassword(context, "pw1"));
		assertTrue(EMMSandboxUtil.checkPassword(context, "pw1"));
		assertFalse(EMMInternalUtil.checkPassword(context, "pw2"));
		assertFalse(EMMSandboxUtil.checkPassword(context, "pw2"));
		assertFalse(EMMInternalUtil.checkPassword(context, ""));
		assertFalse(EMMSandboxUtil.checkPassword(context, ""));
	}

	@Test
	public void rc4PasswordIsEmptyBeforeSignInAndTheRc4OfThePasswordAfter() {
		// Before sign-in the value is an empty string rather than null.
		assertEquals("", EMMInternalUtil.getRC4Password(context));
		assertEquals("", EMMSandboxUtil.getRC4Password(context));
		signIn();
		// The expected value comes from RC4Util with this same key string, tying getRC4Password to
		// that function and key.
		String expected = RC4Util.enRC4Str("pw1", "RC4_KEY_PLACEHOLDER");
		assertEquals(expected, EMMInternalUtil.getRC4Password(context));
		assertEquals(expected, EMMSandboxUtil.getRC4Password(context));
	}

	@Test
	public void clearsEmptyTheValueAndEndTheLogin() {
		signIn();
		assertTrue(EMMInternalUtil.isLoginEMM(context));
		EMMInternalUtil.clearPassword(context);
		// Clearing leaves an empty string, not null, and alone is enough to end the login.
		assertEquals("", EMMInternalUtil.getPassword(context));
		assertFalse(EMMInternalUtil.isLoginEMM(context));

		// Sign in again, so the token check below starts from a logged-in state.
		signIn();
		assertTrue(EMMInternalUtil.isLoginEMM(context));
		EMMInternalUtil.clearToken(context);
		assertEquals("", EMMInternalUtil.getToken(context));
		assertFalse(EMMInternalUtil.isLoginEMM(context));
	}

	@Test
	public void emmPackageNameDerivesTheCryptKey() {
		FileContainer files = signInAndPut();
		EMMSandboxUtil.initSandbox(context);
		// With the original package name, client init leaves the container unable to read back the
		// plain text it just wrote.
		assertNotEquals("secret", files.getStr("a.txt"));

		// Setting the package to the app's own name makes the read after client init return
		// "secret".
		EMMSandboxUtil.setEMMPackageName(context.getPackageName());
		assertEquals(context.getPackageName(), EMMInternalUtil.getEMMPackageName());
		files = signInAndPut();
		EMMSandboxUtil.initSandbox(context);
		assertEquals("secret", files.getStr("a.txt"));
	}

	private FileContainer signInAndPut() {
		signIn();
		FileContainer files = EMMInternalUtil.getFileContainer(context);
		// Deleting first keeps the append from stacking. Without it, the second call would read
		// "secretsecret".
		files.deleteFile("a.txt");
		assertTrue(files.appendFile("secret".getBytes(), "a.txt") && files.getStr("a.txt").equals("secret"));
		return files;
	}

	@Test
	public void userProviderQueriesAndUpdatesTheSignedInRow() {
		signIn();
		try (Cursor cursor = userRows("username", "token")) {
			assertTrue(cursor.moveToFirst());
			assertEquals("alice", cursor.getString(0));
			assertEquals("tok1", cursor.getString(1));
		}
		// The selection username=? with "alice" must match exactly the one signed-in row.
		try (Cursor cursor = context.getContentResolver().query(Uri.parse(EMMSanboxUri.User.URI_QUERY + "1"), null, "username=?", new String[] { "alice" }, null)) {
			assertEquals(1, cursor.getCount());
		}
		ContentValues values = new ContentValues();
		values.put("token", "tok2");
		// One row changed, and the token getter sees the new value at once.
		assertEquals(1, context.getContentResolver().update(Uri.parse(EMMSanboxUri.User.URI_UPDATE + "1"), values, null, null));
		assertEquals("tok2", EMMInternalUtil.getToken(context));
	}
}
