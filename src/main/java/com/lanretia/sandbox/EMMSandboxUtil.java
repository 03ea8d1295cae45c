/*
 * Public entry point for apps that use the sandbox. It starts the crypt context without passing
 * credentials, hands out per-user data and file containers, and offers password checks and file
 * hashing. Its user-name and password lookups repeat EMMInternalUtil's single-row query on row 1
 * of the user URI. getPassword is private here, so callers can only compare the password or get
 * its RC4 form. Container getters return null when no user name is found and otherwise defer to
 * EmmStorageUtil.
 */
package com.lanretia.sandbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.crypt.CryptFileHead;
import com.lanretia.sandbox.container.DataContainer;
import com.lanretia.sandbox.container.FileContainer;
import com.lanretia.sandbox.util.EMMSanboxUri;
import com.lanretia.sandbox.util.MD5FileUtil;
import com.lanretia.sandbox.util.StringUtil;
import com.leagsoft.JBlowSnow.RC4Util;

import java.io.File;

public class EMMSandboxUtil {

	/**
	 * 初始化沙箱
	 */
	public static boolean initSandbox(Context context) {
		// Unlike EMMInternalUtil.initSandbox, this takes no credentials; the result of
		// initCryptContextFromDb is returned unchanged.
		return CryptFileHead.initCryptContextFromDb(context);
	}


	/**
	 * Always requests an encrypted container; use the three-argument overload to choose.
	 */
	public static DataContainer getDataContainer(Context context, String dataFile) {
		String strUserName = null;
		try {
			strUserName = getUsername(context);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "获取数据型容器失败!", e);
		}
		if (StringUtil.isBlank(strUserName)) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "获取数据型容器失败!");
			return null;
		}
		return EmmStorageUtil.createDataContainer(context, strUserName, dataFile, true);
	}

	/**
	 * encry is passed unchanged through EmmStorageUtil to the DataContainer constructor. A blank
	 * user name still returns null before it is used.
	 */
	public static DataContainer getDataContainer(Context context, String dataFile, boolean encry) {
		String strUserName = null;
		try {
			strUserName = getUsername(context);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "获取数据型容器失败!", e);
		}
		if (StringUtil.isBlank(strUserName)) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "获取数据型容器失败!");
			return null;
		}
		return EmmStorageUtil.createDataContainer(context, strUserName, dataFile, encry);
	}

	/**
	 * The same user-name gate applies: a null or blank name yields null, otherwise an internal
	 * file container is built for that user.
	 */
	public static FileContainer getFileContainer(Context context) {
		String strUserName = null;
		try {
			strUserName = getUsername(context);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "获取文件型容器!", e);
		}
		if (StringUtil.isBlank(strUserName)) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "获取文件型容器!");
			return null;
		}
		return EmmStorageUtil.createFileContainer(context, strUserName);
	}

	/**
	 * Same lookup as EMMInternalUtil.getUsername: it returns null for a missing cursor, an empty
	 * cursor or a caught exception.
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
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(), "getUsername", e);
		}
		return strUsername;
	}

	/**
	 * A null stored password never matches; otherwise the comparison is an exact String.equals.
	 */
	public static boolean checkPassword(Context context, String strPwd) {
		String strCurrentPwd = getPassword(context);
		return strCurrentPwd != null && strCurrentPwd.equals(strPwd);
	}

	/**
	 * Being private, the decrypted password leaves this class only through checkPassword's
	 * comparison or getRC4Password's encoded form.
	 */
	private static String getPassword(Context context) {
		String strPassword = null;
		try {
			Uri uri = Uri.parse(EMMSanboxUri.User.URI_QUERY + "1");
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, new String[] { "password" }, null, null, null);
			if(cursor == null) return strPassword;
			if(cursor.moveToFirst()){
				strPassword = cursor.getString(cursor.getColumnIndex("password"));
				strPassword = CryptFileHead.decryptBase64(strPassword);
			}
			cursor.close();
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(),  "getPassword",e);
		}
		return strPassword;
	}

	/**
	 * An empty or missing password gives "" instead of null. Otherwise it returns the RC4 encoding
	 * with the same fixed key string EMMInternalUtil uses.
	 */
	public static String getRC4Password(Context context) {
		String strpassword = EMMSandboxUtil.getPassword(context);
		if (TextUtils.isEmpty(strpassword)) {
			DebugLogger.log(Log.DEBUG, EMMSandboxUtil.class.getSimpleName(),  "getRC4Password获取密码失败！");
			return "";
		}else {
			strpassword = RC4Util.enRC4Str(strpassword, "RC4_KEY_PLACEHOLDER");
		}
		return strpassword;
	}
	
	
	public static String getFileMD5String(File file){
		return MD5FileUtil.getFileMD5String(file);
	}
	

	
	/**
	 * <p> 设置EMM包名
	 * 
	 * @param ePackageName
	 */
	public static void setEMMPackageName(String ePackageName) {
		// Changes the static field shared with EMMInternalUtil, which decides whether
		// createShareDataContainer creates tables during migration.
		EMMInternalUtil.setEMMPackageName(ePackageName);
	}
	
}
