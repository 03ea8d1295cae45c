/*
 * Keeps string key/value pairs in a shared table through the content resolver. putString works as
 * an upsert: it first updates the row whose key is appended to the update URI, and inserts a new
 * row only when no row changed. Booleans are stored as their "true"/"false" text, and reads query
 * the URI that ends in the key.
 */
package com.lanretia.sandbox.container;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.util.EMMSanboxUri;

/**
 * 共享数据容器，经共享数据的ContentProvider存入sharedata表
 */
public class SharedDataContainer {

	private final ContentResolver resolver;

	public SharedDataContainer(Context context) {
		this.resolver = context.getContentResolver();
	}

	public boolean putString(String key, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put("value", value);
			if (resolver.update(Uri.parse(EMMSanboxUri.ShareData.URI_UPDATE + key), values, null, null) > 0) {
				return true;
			}
			// The key is added only for the insert, because the update finds its row from the key
			// in the URI.
			values.put("key", key);
			return resolver.insert(EMMSanboxUri.ShareData.URI_CONTENT, values) != null;
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "SharedDataContainer", "putString has error", e);
		}
		return false;
	}

	public boolean putBoolean(String key, boolean value) {
		return putString(key, String.valueOf(value));
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = null;
		Cursor cursor = resolver.query(Uri.parse(EMMSanboxUri.ShareData.URI_QUERY + key), new String[] { "value" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			cursor.close();
		}
		// No cursor or no row gives defValue. Any stored text other than "true", in any letter
		// case, parses as false.
		return value == null ? defValue : Boolean.parseBoolean(value);
	}
}
