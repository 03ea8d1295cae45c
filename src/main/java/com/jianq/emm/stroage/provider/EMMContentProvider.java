/*
 * Base content provider whose create always succeeds and whose getType, insert and delete do
 * nothing, returning null or 0 until a subclass overrides them; the static UriMatcher starts empty
 * with NO_MATCH and is shared by all subclasses.
 */
package com.jianq.emm.stroage.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

/**
 * 沙箱ContentProvider的基类
 */
public abstract class EMMContentProvider extends ContentProvider {

	protected static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
