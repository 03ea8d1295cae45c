/*
 * Builds the sandbox's storage containers and offers small path, Base64 and table helpers. Each
 * factory returns null for a null context or on any caught exception, and the data and file
 * factories also start the crypt key when CryptContext reports it blank. createShareDataContainer
 * also runs a migration: entries left in the emm_share preference file are split into user columns
 * for the emmuser table or copied into the shared container. The file is then cleared, so later
 * calls find it empty. In the app whose package matches EMMInternalUtil's package name, the user
 * and sharedata tables are created before that write.
 */
package com.lanretia.sandbox;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.crypt.CryptContext;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.container.DataContainer;
import com.lanretia.sandbox.container.FileContainer;
import com.lanretia.sandbox.container.InternalFileContainer;
import com.lanretia.sandbox.container.SharedDataContainer;
import com.lanretia.sandbox.container.SharedPreFile;
import com.lanretia.sandbox.util.EMMSandboxKey;
import com.lanretia.sandbox.util.StringUtil;
import com.jianq.emm.stroage.provider.DBHelper;

import it.sauronsoftware.base64.Base64;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class EmmStorageUtil {
	protected static DataContainer createDataContainer(Context context, String strUserName, String dataFile,
			boolean encry) {
		DataContainer dataContainer = null;
		if (context == null) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getDataContainer has error, context==null");
			return dataContainer;
		}
		try {
			// The data file name gets a /data/ prefix, so dataFile "cfg" becomes "/data/cfg". The
			// container is built before the key check runs.
			dataContainer = new DataContainer(context, strUserName, "/data/" + dataFile, encry);
			// Starts the key lazily when it is blank. If that throws, the container already built
			// is discarded and null is returned.
			if (CryptContext.isCryptKeyBlank()) {
				CryptContext.initRpsKey(context);
			}
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getDataContainer has error", e);
			dataContainer = null;
		}
		return dataContainer;
	}

	protected static FileContainer createFileContainer(Context context, String strUserName) {
		FileContainer fileContainer = null;
		if (context == null) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getFileContainer has error, context==null");
			return fileContainer;
		}
		try {
			// Every user's file container uses the fixed name "file".
			fileContainer = new InternalFileContainer(context, strUserName, "file");
			if (CryptContext.isCryptKeyBlank()) {
				CryptContext.initRpsKey(context);
			}
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getFileContainer has error", e);
			fileContainer = null;
		}
		return fileContainer;
	}

	public static SharedDataContainer createShareDataContainer(Context context) {
		SharedDataContainer shareDataContainer = null;

		if (context == null) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getShareFileContainer has error, context==null");
			return shareDataContainer;
		}
		try {
			shareDataContainer = new SharedDataContainer(context.getApplicationContext());
			// If createSharedPreFile returns null, the migration is skipped and the new shared
			// container is returned as is.
			SharedPreFile file = createSharedPreFile(context, "emm_share");
			if(file != null){
			Map<String, ?> datas = file.getAll();
			if(datas!=null && !datas.isEmpty()){
				// Only the app whose package equals the stored EMM package name creates the
				// emmuser and sharedata tables; other apps skip table creation.
				if(context.getPackageName().equals(EMMInternalUtil.getEMMPackageName())){
					CryptFileHead.createUserTable(DBHelper.getInstance(context.getApplicationContext()).getDB(), true);
					createShareTable(DBHelper.getInstance(context.getApplicationContext()).getDB(), true);
				}
				
				StringBuilder stringBuilder = new StringBuilder();
				ContentValues values = new ContentValues();
				// Four known keys map to emmuser columns, and the password is stored encrypted.
				// Every other key is copied as a string into the shared container. Values go
				// through String.valueOf, so a stored null becomes "null".
				for (String key : datas.keySet()) {
					if(EMMSandboxKey.USER_NAME.equals(key)){
						values.put("username", String.valueOf(datas.get(key)));
					}else if(EMMSandboxKey.USER_PWD.equals(key)){
						values.put("password", CryptFileHead.encryptPassword(String.valueOf(datas.get(key))));
					}else if(EMMSandboxKey.EMM_DEVICEID.equals(key)){
						values.put("deviceid", String.valueOf(datas.get(key)));
					}else if(EMMSandboxKey.EMM_TOKEN.equals(key)){
						values.put("token", String.valueOf(datas.get(key)));
					}else{
						shareDataContainer.putString(key, String.valueOf(datas.get(key)));
					}

					// Only key names go into the log, never their values.
					stringBuilder.append("key= ").append(key);
				}
				// The user row is written only if a user name was among the entries, and it is
				// then marked loginstatus 1. replace inserts the row or overwrites one with a
				// conflicting key.
				if(values.containsKey("username")){
					values.put("loginstatus", "1");
					DBHelper.getInstance(context.getApplicationContext()).getDB().replace("emmuser", null, values);
				}
				
				DebugLogger.log(Log.DEBUG, "数据迁移", stringBuilder.toString());
				// Clearing after the copy keeps the migration from repeating. If an exception
				// occurs earlier, the file is left intact and the method returns null, so the
				// migration is retried on a later call.
				file.edit().clear().commit();
			}
			
			}
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getShareFileContainer has error", e);
			shareDataContainer = null;
		}

		return shareDataContainer;
	}

	protected static SharedPreFile createSharedPreFile(Context context, String filename) {
		SharedPreFile sharedPreFile = null;

		if (context == null) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getShareFileContainer has error, context==null");
			return sharedPreFile;
		}
		try {
			// A wrapper whose underlying preferences are null counts as unavailable and is
			// returned as null.
			sharedPreFile = new SharedPreFile(filename, context);
			if(sharedPreFile.getSharedfile() == null)
				sharedPreFile = null;
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EmmStorageUtil", "getShareFileContainer has error", e);
			sharedPreFile = null;
		}

		return sharedPreFile;
	}

	/**
	 * Turns backslashes into slashes and adds a leading slash when it is missing. For example,
	 * prefix "/sd" with path "a\b.txt" gives "/sd/a/b.txt". A blank path gives "" rather than the
	 * bare prefix.
	 */
	public static String buildRealFilePath(String prefix, String path) {
		String absolutePathName = "";
		if (StringUtil.isNotBlank(path)) {
			String strDescFile = path.replace("\\", "/");
			if (!strDescFile.startsWith("/")) {
				strDescFile = "/" + strDescFile;
			}
			absolutePathName = prefix + strDescFile;
		}
		return absolutePathName;
	}

	/**
	 * Base64字符串解码成二进制数据
	 */
	public static byte[] decodeBase64(String base64) {
		byte[] bytes = null;
		try {
			// A null input makes getBytes throw; that exception and any decoding failure are
			// caught, and null is returned.
			bytes = Base64.decode(base64.getBytes("UTF-8"));
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "Base64Utils", "decode has error", e);
		}
		return bytes;
	}

	/**
	 * 二进制数据编码为BASE64字符串
	 */
	public static String encodeBase64(byte[] bytes) {
		String base64 = null;
		try {
			// Returns null if encoding throws. The UTF-8 conversion matches the one decodeBase64
			// uses.
			base64 = new String(Base64.encode(bytes), "UTF-8");
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "Base64Utils", "encode has error", e);
		}
		return base64;
	}

	public static void createShareTable(SQLiteDatabase db, boolean isUpgrade) {
		// IF NOT EXISTS lets the migration call this on every run without failing once the table
		// exists. Each row holds uid, key and value text with an autoincrement _id.
		String TABLE_CREATE = "create table " + "IF NOT EXISTS " + "sharedata (" + "_id integer primary key autoincrement, "
			        + "uid text, " + "key text, " + "value text);";
			db.execSQL(TABLE_CREATE);
	}
}
