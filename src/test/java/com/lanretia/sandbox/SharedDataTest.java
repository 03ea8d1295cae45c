/*
 * Robolectric tests of the shared data table behind the share-data content provider. They cover
 * gateway state kept per package, the upsert in SharedDataContainer and the SharedPreferences that
 * SharedPreFile wraps. They also check that the legacy "emm_share" preferences move into the
 * tables once, and that the provider inserts, queries, updates and deletes rows, with an empty
 * cursor and no update for unknown keys.
 */
package com.lanretia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanretia.sandbox.container.SharedDataContainer;
import com.lanretia.sandbox.container.SharedPreFile;
import com.lanretia.sandbox.util.EMMSanboxUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	private String shared(String key) {
		// Reads through the provider's query URI directly, so the table is checked without going
		// through the container.
		try (Cursor cursor = resolver.query(Uri.parse(EMMSanboxUri.ShareData.URI_QUERY + key), new String[] { "value" }, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Test
	public void gatewayStateRoundTripsPerPackage() {
		// A package with no saved state reads false.
		assertFalse(EMMInternalUtil.getGateWayState(context, "com.app.one"));
		assertTrue(EMMInternalUtil.saveGateWayState(context, "com.app.one", true));
		assertTrue(EMMInternalUtil.saveGateWayState(context, "com.app.two", false));
		assertTrue(EMMInternalUtil.getGateWayState(context, "com.app.one"));
		assertFalse(EMMInternalUtil.getGateWayState(context, "com.app.two"));
		assertTrue(EMMInternalUtil.saveGateWayState(context, "com.app.one", false));
		assertFalse(EMMInternalUtil.getGateWayState(context, "com.app.one"));
	}

	@Test
	public void sharedDataContainerKeepsValuesInTheTable() {
		SharedDataContainer container = EMMInternalUtil.getShareFileContainer(context);
		assertTrue(container.putString("motto", "share"));
		// The second put updates the existing row instead of adding a second one.
		assertTrue(container.putString("motto", "share more"));
		assertTrue(container.putBoolean("flag", true));
		assertEquals("share more", shared("motto"));
		assertTrue(container.getBoolean("flag", false));
		// A key that is absent returns the given default.
		assertTrue(container.getBoolean("absent", true));
	}

	@Test
	public void sharedPreFileIsThePreferencesOfThatName() {
		SharedPreFile file = EMMInternalUtil.getShareFileContainer(context, "prefs");
		assertTrue(file.edit().putString("k", "v").commit());
		assertEquals("v", file.getAll().get("k"));
		// The same preferences can be read directly by name in private mode.
		assertEquals("v", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("k", null));
	}

	@Test
	public void legacyPreferencesMigrateOnceIntoTheTables() {
		// The legacy preferences are written before the tables are first touched, so the next
		// access moves them.
		assertTrue(context.getSharedPreferences("emm_share", Context.MODE_PRIVATE).edit()
				.putString("username", "dave").putString("password", "pw9").putString("emm_deviceid", "dev9")
				.putString("token", "tok9").putString("theme", "dark").commit());
		assertFalse(EMMInternalUtil.getGateWayState(context, "com.app"));

		assertEquals("dave", EMMInternalUtil.getUsername(context));
		assertEquals("dev9", EMMInternalUtil.getDeviceID(context));
		assertTrue(EMMInternalUtil.checkPassword(context, "pw9"));
		// Entries other than the credentials, such as "theme", end up in the share table.
		assertEquals("dark", shared("theme"));
		// After the move the legacy preferences are empty, so nothing is left to move again.
		assertTrue(EMMInternalUtil.getShareFileContainer(context, "emm_share").getAll().isEmpty());

		EMMInternalUtil.clearToken(context);
		EMMInternalUtil.getGateWayState(context, "com.app");
		// A cleared token reads as an empty string, not null, and a later access does not restore
		// it.
		assertEquals("", EMMInternalUtil.getToken(context));
	}

	@Test
	public void shareDataProviderInsertsQueriesUpdatesAndDeletes() {
		ContentValues values = new ContentValues();
		values.put("key", "color");
		values.put("value", "red");
		Uri inserted = resolver.insert(EMMSanboxUri.ShareData.URI_CONTENT, values);
		// Insert returns the content URI with the new row ID appended, and that ID is positive.
		assertEquals(ContentUris.withAppendedId(EMMSanboxUri.ShareData.URI_CONTENT, ContentUris.parseId(inserted)), inserted);
		assertTrue(ContentUris.parseId(inserted) > 0);
		assertEquals("red", shared("color"));
		try (Cursor cursor = resolver.query(EMMSanboxUri.ShareData.URI_CONTENT, null, "key=?", new String[] { "color" }, null)) {
			assertEquals(1, cursor.getCount());
		}

		values.put("value", "blue");
		// The update URI that ends in the key changes exactly that one row.
		assertEquals(1, resolver.update(Uri.parse(EMMSanboxUri.ShareData.URI_UPDATE + "color"), values, null, null));
		assertEquals("blue", shared("color"));

		// A delete with a key selection removes one row, after which the query gives null.
		assertEquals(1, resolver.delete(EMMSanboxUri.ShareData.URI_DELETE, "key=?", new String[] { "color" }));
		assertEquals(null, shared("color"));
	}

	@Test
	public void missingKeysGiveAnEmptyCursorAndNoUpdate() {
		// An unknown key gives an empty cursor rather than null.
		try (Cursor cursor = resolver.query(Uri.parse(EMMSanboxUri.ShareData.URI_QUERY + "never"), null, null, null, null)) {
			assertEquals(0, cursor.getCount());
		}
		ContentValues values = new ContentValues();
		values.put("value", "x");
		assertEquals(0, resolver.update(Uri.parse(EMMSanboxUri.ShareData.URI_UPDATE + "never"), values, null, null));
	}
}
