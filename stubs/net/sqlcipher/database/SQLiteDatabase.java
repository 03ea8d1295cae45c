/*
 * Stand-in for SQLCipher for Android's SQLiteDatabase, whose native libraries cannot load
 * on the JVM under Robolectric. It hands every call on to android.database.sqlite and
 * DOES NOT ENCRYPT: the password is taken and ignored.
 */
package net.sqlcipher.database;

import android.content.ContentValues;

import java.io.File;

public class SQLiteDatabase {

	final android.database.sqlite.SQLiteDatabase database;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
	}

	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return database.insert(table, nullColumnHack, values);
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		return database.replace(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public void close() {
		database.close();
	}
}
