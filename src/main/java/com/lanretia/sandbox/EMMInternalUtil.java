/*
 * Gives the sandbox's own code static access to the signed-in user's record and to per-user
 * storage containers. Each credential getter queries row 1 of the user content URI for one column,
 * and getPassword also Base64-decrypts its value; checkPassword, getRC4Password and isLoginEMM are
 * built on those getters. The container getters first look up the user name and pass it to
 * EmmStorageUtil, returning null when no name is found. The clearing methods either blank one
 * column of row 1 through the content resolver or delete app data and external-storage folders.
 * The package-name field is read by EmmStorageUtil to decide whether the shared-data migration may
 * create database tables.
 */
package com.lanretia.sandbox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.container.DataContainer;
import com.lanretia.sandbox.container.FileContainer;
import com.lanretia.sandbox.container.SharedDataContainer;
import com.lanretia.sandbox.container.SharedPreFile;
import com.lanretia.sandbox.util.EMMSanboxUri;
import com.lanretia.sandbox.util.FileControl;
import com.lanretia.sandbox.util.StringUtil;
import com.jianq.emm.stroage.provider.DBHelper;
import com.leagsoft.JBlowSnow.RC4Util;

import java.io.File;

public class EMMInternalUtil {

	/**
	 * Compared against the running app's package in EmmStorageUtil.createShareDataContainer, where
	 * only a matching app creates the user and share tables during migration.
	 */
	private static String EMMPackageName = "com.example.emm";


	public static String getEMMPackageName() {
		return EMMPackageName;
	}



	/**
	 * The field is static, so this replaces the value for the whole process; callers outside the
	 * package reach it through EMMSandboxUtil.setEMMPackageName.
	 */
	protected static void setEMMPackageName(String ePackageName) {
		EMMPackageName = ePackageName;
	}

	/**
	 * 初始化沙箱
	 */
	public static boolean initSandbox(Context context, String strUserName, String strPassWord,String deviceId,String token) {
		// All four credentials go straight to CryptFileHead, and its boolean result is returned
		// unchanged.
		return CryptFileHead.initCryptContext(context, strUserName, strPassWord,deviceId,token);
	}


	/**
	 * The container is keyed by the user name from getUsername. A null or blank name yields null,
	 * and encryption is always requested here.
	 */
	public static DataContainer getDataContainer(Context context, String dataFile) {
		String strUserName = null;
		try {
			strUserName = EMMInternalUtil.getUsername(context);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EMMInternalUtil", "获取数据型容器失败!", e);
		}
		if (StringUtil.isBlank(strUserName)) {
			DebugLogger.log(Log.DEBUG, "EMMInternalUtil", "获取数据型容器失败!");
			return null;
		}
		return EmmStorageUtil.createDataContainer(context, strUserName, dataFile, true);
	}

	/**
	 * This uses the same user-name gate as getDataContainer, then builds an internal file
	 * container for that user.
	 */
	public static FileContainer getFileContainer(Context context) {
		String strUserName = null;
		try {
			strUserName = EMMInternalUtil.getUsername(context);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "EMMInternalUtil", "获取文件型容器!", e);
		}
		if (StringUtil.isBlank(strUserName)) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(), "获取文件型容器!");
			return null;
		}
		return EmmStorageUtil.createFileContainer(context, strUserName);
	}

	/**
	 * The two overloads return different types. This one builds the shared data container, which
	 * may also migrate old preference data (see EmmStorageUtil). The overload that takes a file
	 * name returns a plain shared-preference wrapper.
	 */
	public static SharedDataContainer getShareFileContainer(Context context) {
		return EmmStorageUtil.createShareDataContainer(context);
	}
	
	public static SharedPreFile getShareFileContainer(Context context, String filename) {
		return EmmStorageUtil.createSharedPreFile(context, filename);
	}

	/**
	 * Closes the shared DBHelper instance before cleaning app data. Besides app data, it removes
	 * the emm and vendor folders at the external storage root.
	 */
	public static void clearAll(Context context) {
		DBHelper.getInstance(context).close();
		String path = Environment.getExternalStorageDirectory() + File.separator + "emm";
		String path1 = Environment.getExternalStorageDirectory() + File.separator + "vendor";
		FileControl.cleanApplicationData(context, path , path1);
		
	}

	/**
	 * Blanks the password column of user row 1 with an empty string rather than null. A failure is
	 * only logged, and the caller is not told.
	 */
	public static void clearPassword(Context context) {
		try {
			ContentValues cv = new ContentValues();
			// Row id 1 is appended to the URI; every accessor in this class reads or writes that
			// same single row.
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_UPDATE + "1");
			cv.put("password", "");
			context.getContentResolver().update(uri, cv, null, null);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(), "clearPassword", e);
		}
	}

	/**
	 * Writes an empty token to row 1. Once stored, the empty token makes isLoginEMM return false.
	 */
	public static void clearToken(Context context){
		try {
			ContentValues cv = new ContentValues();
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_UPDATE + "1");
			cv.put("token","");
			context.getContentResolver().update(uri,cv,null,null);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(), "clearToken", e);
		}
	}

	/**
	 * Returns null when the provider gives no cursor, the cursor has no rows, or an exception is
	 * caught. Otherwise it returns the first row's deviceid value.
	 */
	public static String getDeviceID(Context context){

		String strdeviceID = null;

		try {
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_QUERY + "1");
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri,new String[] { "deviceid" }, null, null, null);
			if( cursor== null) return strdeviceID;
			if(cursor.moveToFirst()){
				strdeviceID = cursor.getString(cursor.getColumnIndex("deviceid"));
			}
			cursor.close();
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(), "getDeviceID", e);
		}

		return strdeviceID;
	}

	/**
	 * Uses the same single-row query as getDeviceID but reads the username column. Its
	 * null-or-value result is the gate for both container getters.
	 */
	public static String getUsername(Context context) {
		String strUsername = null;
		try {
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_QUERY + "1");
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, new String[] { "username" }, null, null, null);
			if(cursor == null) return strUsername;
			if(cursor.moveToFirst()){
				strUsername = cursor.getString(cursor.getColumnIndex("username"));
			}
			cursor.close();
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(), "getUsername", e);
		}
		return strUsername;
	}

	public static String getPassword(Context context) {
		String strPassword = null;
		try {
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_QUERY + "1");
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, new String[] { "password" }, null, null, null);
			if(cursor == null) return strPassword;
			if(cursor.moveToFirst()){
				strPassword = cursor.getString(cursor.getColumnIndex("password"));
				// The stored column holds the encrypted form (migration writes it through
				// CryptFileHead.encryptPassword), so it is decrypted before it is returned.
				strPassword = CryptFileHead.decryptBase64(strPassword);
			}
			cursor.close();
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(),  "getPassword",e);
		}
		return strPassword;
	}

	/**
	 * A null stored password never matches, even when strPwd is also null. Otherwise it is an
	 * exact, case-sensitive String.equals.
	 */
	public static boolean checkPassword(Context context, String strPwd) {
		String strCurrentPwd = getPassword(context);
		return strCurrentPwd != null && strCurrentPwd.equals(strPwd);
	}

	/**
	 * Returns the token column as stored, without decrypting it, unlike getPassword.
	 */
	public static String getToken(Context context){
		String strToken = null;
		try {
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_QUERY + "1");
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri,new String[] { "token" }, null, null, null);
			if(cursor == null) return strToken;
			if(cursor.moveToFirst()){
				strToken = cursor.getString(cursor.getColumnIndex("token"));
			}
			cursor.close();
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(),  "getToken",e);
		}
		return strToken;
	}
	
	
	/**
	 * 删除指定包名对应app 的文件夹下所有文件包括文件夹和文件
	 * @param strPackageName 包名
	 * @param context 上下文
	 * @return 是否删除成功
	 */
	public static boolean deleteAllFileByPackage(Context context, String strPackageName) {
		return FileControl.deleteAllFileByPackage(strPackageName, context);
	}
	
	/**
	 * 擦数据
	 * @param context 上下文
	 * @param strPackageName 包名
	 */
	public static void eraseData(Context context, String strPackageName) {
		 // Unlike clearAll, this also removes the given package's files and the shared
		 // preferences. It cleans only the emm folder, not vendor, and it does not close the
		 // database helper.
		 FileControl.deleteAllFileByPackage(strPackageName, context);
		 FileControl.cleanSharedPreference(context);
		 String path = Environment.getExternalStorageDirectory() + File.separator +"emm";
		 FileControl.cleanApplicationData(context, path);
	}

	/**
	 * A null or empty decrypted password gives "" rather than null. Otherwise the plain password
	 * is RC4-encoded with a fixed key string.
	 */
	public static String getRC4Password(Context context) {
		String strpassword = EMMInternalUtil.getPassword(context);
		if (TextUtils.isEmpty(strpassword)) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(),  "getRC4Password获取密码失败！");
			return "";
		}else {
			strpassword = RC4Util.enRC4Str(strpassword, "RC4_KEY_PLACEHOLDER");
		}
		return strpassword;
	}

	//根据指定包名保存网关状态
	public static boolean saveGateWayState(Context context, String strPackageName,boolean status) {
		// The key is "gateway_" followed by the package name, so package a.b is stored under
		// gateway_a.b, the same key getGateWayState reads. Each call builds the shared container
		// again, which can also trigger the migration step.
		SharedDataContainer container = EMMInternalUtil.getShareFileContainer(context);
		if (container == null) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(),  "getGateWayState获取共享区域文件失败！");
			return false;
		}
		return container.putBoolean("gateway_"+strPackageName, status);
	}
	//根据指定包名查询网关状态
	public static boolean getGateWayState(Context context, String strPackageName) {
		// A missing container and an absent key both give false.
		SharedDataContainer container = EMMInternalUtil.getShareFileContainer(context);
		if (container == null) {
			DebugLogger.log(Log.DEBUG, EMMInternalUtil.class.getSimpleName(),  "getGateWayState获取共享区域文件失败！");
			return false;
		}
		return container.getBoolean("gateway_"+strPackageName, false);
	}

	/**
	 * Runs three separate provider queries. The result is true only when the user name, the
	 * decrypted password and the token are all non-empty.
	 */
	public static boolean isLoginEMM(Context context){
		String password = getPassword(context);
		String username = getUsername(context);
		String token = getToken(context);
		return !TextUtils.isEmpty(username)&&!TextUtils.isEmpty(password)&&!TextUtils.isEmpty(token);
	}
}
