/*
 * Content provider over the "emmuser" table, keyed by the "loginstatus" column instead of a key
 * column. Before each query and update it calls CryptFileHead.createUserTable on the DBHelper
 * database, ahead of URI matching. It registers the same three patterns under the User authority,
 * but it only overrides query and update.
 */
package com.lanretia.sandbox.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.util.EMMSanboxUri;
import com.jianq.emm.stroage.provider.DBHelper;
import com.jianq.emm.stroage.provider.EMMContentProvider;

import net.sqlcipher.database.SQLiteQueryBuilder;

public class EMMUserProvider extends EMMContentProvider {

    static {
        mUriMatcher.addURI(EMMSanboxUri.User.AUTHORITY, "query/*", EMMSanboxUri.QUERY);
        mUriMatcher.addURI(EMMSanboxUri.User.AUTHORITY, "delete", EMMSanboxUri.DELETE);
        mUriMatcher.addURI(EMMSanboxUri.User.AUTHORITY, "update/*", EMMSanboxUri.UPDATE);
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("emmuser");
        // This runs before the switch, so unmatched URIs still trigger it on every query.
        CryptFileHead.createUserTable(DBHelper.getInstance(getContext()).getDB(), true);
        switch (mUriMatcher.match(uri)) {
            case EMMSanboxUri.QUERY:
                String status = uri.getPathSegments().get(1);
                // Login status is taken from the second segment, so .../query/1 adds
                // loginstatus='1' to whatever selection the caller passed.
                sqLiteQueryBuilder.appendWhere("loginstatus=" + DatabaseUtils.sqlEscapeString(status));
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
        CryptFileHead.createUserTable(DBHelper.getInstance(getContext()).getDB(), true);
        switch (mUriMatcher.match(uri)) {
            case EMMSanboxUri.UPDATE:
                try {
                    // Only rows whose loginstatus equals the URI segment are changed. Exceptions
                    // are logged and yield 0.
                    updateCount = DBHelper.getInstance(getContext()).getDB()
                            .update("emmuser", values, "loginstatus=?",
                                    new String[]{uri.getPathSegments().get(1)});
                } catch (Exception e) {
                    DebugLogger.log(Log.DEBUG, EMMUserProvider.class
                            .getSimpleName(), "update", e);
                }
                break;
            default:
                break;
        }
        return updateCount;
    }
}
