/*
 * Keeps one SQLCipher database for the application, opened lazily on the first getDB and shared by
 * every caller until close. getInstance hands out a single helper bound to the application
 * context. getDB opens or creates the database file, using a passphrase derived from
 * CryptContext.tag, and asks CryptFileHead and EmmStorageUtil to create their tables. close drops
 * the handle so that the next getDB opens the file again.
 */
package com.jianq.emm.stroage.provider;

import android.content.Context;

import com.lanretia.sandbox.EmmStorageUtil;
import com.lanretia.sandbox.crypt.CryptContext;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.util.StringUtil;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 沙箱数据库，每个应用一个
 */
public class DBHelper {

	private static final String DB_NAME = "emm_sandbox.db";
	private static DBHelper instance;

	private final Context context;
	private SQLiteDatabase db;

	private DBHelper(Context context) {
		this.context = context;
	}

	public static synchronized DBHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The singleton is keyed by application context, so callers passing any context of the
		// same app share one instance, while a different application context replaces it.
		if (instance == null || instance.context != appContext) {
			instance = new DBHelper(appContext);
		}
		return instance;
	}

	public synchronized SQLiteDatabase getDB() {
		if (db == null) {
			File file = context.getDatabasePath(DB_NAME);
			// The databases directory may not exist before the first open, and
			// openOrCreateDatabase needs the parent directory in place.
			file.getParentFile().mkdirs();
			// The passphrase is the 32-character lowercase hex MD5 string of CryptContext.tag, so
			// every open of this file must derive it the same way.
			db = SQLiteDatabase.openOrCreateDatabase(file, StringUtil.getMD5Str(CryptContext.tag), null);
			CryptFileHead.createUserTable(db, true);
			EmmStorageUtil.createShareTable(db, true);
		}
		return db;
	}

	public synchronized void close() {
		if (db != null) {
			db.close();
			// Clearing the field lets a later getDB reopen the database instead of returning a
			// closed handle.
			db = null;
		}
	}
}
