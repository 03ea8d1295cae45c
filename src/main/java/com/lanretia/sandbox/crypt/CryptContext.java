/*
 * Holds the static cryptKey string shared within the crypt package, and offers three ways to set
 * it. It can be built from the current user, device and package; from a full login that also
 * writes the emmuser row; or from the user row read through a content provider. Each way sets the
 * key to the MD5 string of username, device id and a package name. deriveAesKey turns such a
 * string into a 256-bit AES key.
 */
package com.lanretia.sandbox.crypt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.EMMInternalUtil;
import com.lanretia.sandbox.EmmStorageUtil;
import com.lanretia.sandbox.util.EMMSanboxUri;
import com.lanretia.sandbox.util.FileControl;
import com.lanretia.sandbox.util.MD5FileUtil;
import com.lanretia.sandbox.util.StringUtil;
import com.jianq.emm.stroage.provider.DBHelper;

import java.io.IOException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptContext {
	public static String tag = "emm";
	/**
	 * Null until an init method succeeds. initCryptContext resets it to null first, so a failed
	 * login leaves no key from an earlier user.
	 */
	private static String cryptKey = null;


	protected static String getCryptKey() {
		return cryptKey;
	}

	public static boolean isCryptKeyBlank() {
		return StringUtil.isBlank(cryptKey);
	}

	public static void initRpsKey(Context context) {
		String username = EMMInternalUtil.getUsername(context);
		String deviceid = EMMInternalUtil.getDeviceID(context);
		String packageName = context.getPackageName();
		// Any blank input returns without touching cryptKey, which keeps whatever key was set
		// before.
		if (StringUtil.isBlank(username) || StringUtil.isBlank(deviceid) || StringUtil.isBlank(packageName)) {
			return;
		}
		cryptKey = MD5FileUtil.getMD5String(username + deviceid + packageName);
		DebugLogger.log(Log.DEBUG, CryptContext.class.getSimpleName(), "initRpsKey");
	}

	protected static boolean initCryptContext(Context context, String strUserName, String strPassWord, String deviceId, String token) {
		cryptKey = null;
		if (StringUtil.isBlank(strPassWord) || StringUtil.isBlank(strUserName) || StringUtil.isBlank(deviceId) || StringUtil.isBlank(token)) {
			DebugLogger.log(Log.DEBUG, CryptContext.class.getSimpleName(), "initCryptContext 初始化失败");
			return false;
		}
		try {
			FileControl.createFilePackage(context, strUserName);
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, CryptContext.class.getSimpleName(), "initCryptContext IOException", e);
			return false;
		}
		
		// This uses getEMMPackageName(), while initRpsKey and initCryptContextFromDb use the
		// caller's package name. The resulting keys agree only when the two names are equal.
		cryptKey = MD5FileUtil.getMD5String(strUserName + deviceId + EMMInternalUtil.getEMMPackageName());
		FileControl.gantFilePermission(context, strUserName);
		// Creates the emmuser table before the replace below writes to it.
		CryptFileHead.createUserTable(DBHelper.getInstance(context.getApplicationContext()).getDB(), true);
		EmmStorageUtil.createShareTable(DBHelper.getInstance(context.getApplicationContext()).getDB(), true);
		ContentValues values = new ContentValues();
		values.put("username", strUserName);
		values.put("deviceid", deviceId);
		values.put("password", CryptFileHead.encryptPassword(strPassWord));
		values.put("token", token);
		values.put("loginstatus", "1");
		// replace keys on the UNIQUE username column, so logging in again as the same user
		// overwrites that row instead of adding another.
		DBHelper.getInstance(context.getApplicationContext()).getDB().replace("emmuser", null, values);
		
		return true;
	}

	protected static boolean initCryptContextFromDb(Context context) {
		EmmStorageUtil.createShareDataContainer(context);
		String username = null;
		String token = null;
		Cursor cursor = context.getContentResolver().query(
				Uri.parse(EMMSanboxUri.User.URI_QUERY + "1"), new String[] { "token", "username", "password", "deviceid" },
				null, null, null);
		String deviceid = null;
		if (cursor != null) {
			// Only the first row of the result is read; with no row, all three fields stay null
			// and the blank check below fails.
			if (cursor.moveToFirst()) {
				token = cursor.getString(cursor.getColumnIndex("token"));
				username = cursor.getString(cursor.getColumnIndex("username"));
				deviceid = cursor.getString(cursor.getColumnIndex("deviceid"));
			}
			cursor.close();
		}
		if (StringUtil.isBlank(username) || StringUtil.isBlank(deviceid) || StringUtil.isBlank(token)) {
			// Names each blank field in turn; for example, a missing username and token logs the
			// fields as "usernametoken".
			DebugLogger.log(Log.DEBUG, CryptContext.class.getSimpleName(), "第三方初始化沙箱失败,字段为空：" + (StringUtil.isBlank(username) ? "username" : "") + (StringUtil.isBlank(deviceid) ? "deviceid" : "")
					+ (StringUtil.isBlank(token) ? "token" : ""));
			return false;
		}
		try {
			FileControl.createFilePackage(context, username);
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, CryptContext.class.getSimpleName(), "initCryptContext Exception",e);
			return false;
		}
		cryptKey = MD5FileUtil.getMD5String(username + deviceid + context.getPackageName());
		return true;
	}

	protected static Key deriveAesKey(String strkey) throws Exception {
		// getBytes() uses the platform default charset, so the same string must encode to the same
		// bytes for the derived key to match.
		byte[] seed = strkey.getBytes();
		if (Build.VERSION.SDK_INT >= 24) {
			// 平台已去掉"Crypto"提供者，按它的SHA1PRNG取出同样的256位密钥
			return new SecretKeySpec(Sha1Prng.nextBytes(seed, 32), "AES");
		}
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");

		SecureRandom ranGen;

		// On API 17 to 23 the "Crypto" provider's SHA1PRNG is requested explicitly; below 17 the
		// platform picks the provider. setSeed runs before any output, so keyGen draws its 256
		// bits from a sequence fixed by the seed.
		if (Build.VERSION.SDK_INT >= 17) {
			ranGen = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		} else {
			ranGen = SecureRandom.getInstance("SHA1PRNG");
		}
		ranGen.setSeed(seed);
		keyGen.init(256, ranGen);
		SecretKey tempAesKey = keyGen.generateKey();
		byte[] aesKeyData = tempAesKey.getEncoded();
		return new SecretKeySpec(aesKeyData, "AES");
	}
}
