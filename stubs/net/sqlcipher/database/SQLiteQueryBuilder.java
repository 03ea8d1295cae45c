/*
 * Stand-in for SQLCipher for Android's SQLiteQueryBuilder: hands every call on to
 * android.database.sqlite.SQLiteQueryBuilder over the stand-in SQLiteDatabase (no encryption).
 */
package net.sqlcipher.database;

import android.database.Cursor;

public class SQLiteQueryBuilder {

	private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

	public void setTables(String inTables) {
		builder.setTables(inTables);
	}

	public void appendWhere(CharSequence inWhere) {
		builder.appendWhere(inWhere);
	}

	public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder) {
		return builder.query(db.database, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
	}
}
