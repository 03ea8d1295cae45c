/*
 * Content provider over the "sharedata" table of the database handle that DBHelper returns. The
 * static block registers three path patterns for the ShareData authority on the inherited matcher,
 * and each override branches on the code it returns. A "query/<key>" URI narrows reads to one key,
 * and "update/<key>" updates the rows with that key. The bare "delete" path runs the caller's
 * selection. Insert ignores the URI and notifies observers of the new row's URI.
 */
package com.lanretia.sandbox.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.util.EMMSanboxUri;
import com.jianq.emm.stroage.provider.DBHelper;
import com.jianq.emm.stroage.provider.EMMContentProvider;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * 共享SP表相关的ContentProvider服务
 *
 */
public class EMMSanboxProvider extends EMMContentProvider {

    static {
        mUriMatcher.addURI(EMMSanboxUri.ShareData.AUTHORITY, "query/*", EMMSanboxUri.QUERY);
        // There is no wildcard: URI_DELETE ends in a slash, but its trailing empty segment is
        // dropped by getPathSegments, so it still matches this pattern.
        mUriMatcher.addURI(EMMSanboxUri.ShareData.AUTHORITY, "delete", EMMSanboxUri.DELETE);
        mUriMatcher.addURI(EMMSanboxUri.ShareData.AUTHORITY, "update/*", EMMSanboxUri.UPDATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("sharedata");
        // An unmatched URI, such as URI_CONTENT, gets no key filter, so the caller's selection
        // alone decides which rows come back.
        switch (mUriMatcher.match(uri)) {
            case EMMSanboxUri.QUERY:
                String key = uri.getPathSegments().get(1);
                // sqlEscapeString quotes the key and doubles its quotes, so o'x becomes 'o''x'.
                // The builder ANDs this clause with any caller selection.
                sqLiteQueryBuilder.appendWhere("key=" + DatabaseUtils.sqlEscapeString(key));
                break;
            default:
                break;
        }
        Cursor cursor = sqLiteQueryBuilder.query(DBHelper.getInstance(getContext()).getDB(),
                projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount = 0;
        switch (mUriMatcher.match(uri)) {
            case EMMSanboxUri.UPDATE:
                try {
                    // The key comes from the URI path and is bound as an argument, while the
                    // caller's selection and selectionArgs are ignored. A failure is logged and
                    // leaves the count at 0, the same as no matching row.
                    updateCount = DBHelper.getInstance(getContext()).getDB().update(
                            "sharedata", values, "key=?",
                            new String[]{uri.getPathSegments().get(1)});
                } catch (Exception e) {
                    DebugLogger.log(Log.DEBUG, EMMSanboxProvider.class
                            .getSimpleName(), "update", e);
                }
                break;
            default:
                break;
        }
        return updateCount;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns -1 on failure, so the rowId > 0 check separates success from error.
        long rowId = DBHelper.getInstance(getContext()).getDB().insert(
                "sharedata", null, values);
        if (rowId > 0) {
            Uri appendId = ContentUris.appendId(
                    EMMSanboxUri.ShareData.URI_CONTENT.buildUpon(),
                    rowId).build();
            getContext().getContentResolver().notifyChange(appendId, null);
            return appendId;
        }
        throw new SQLException("插入数据错误：" + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount = 0;
        switch (mUriMatcher.match(uri)) {
            case EMMSanboxUri.DELETE:
                // The caller's selection is passed through unchanged, so a null selection removes
                // every row in the table.
                deleteCount = DBHelper.getInstance(getContext()).getDB().delete(
                        "sharedata", selection, selectionArgs);
                break;
            default:
                break;
        }
        return deleteCount;
    }
}
