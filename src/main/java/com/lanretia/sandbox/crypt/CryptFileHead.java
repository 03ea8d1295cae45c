/*
 * Models a 144-byte file header with signature, version, file id, key hash, cert, algorithm, last
 * block size and reserved fields. The header is read from the start of a file and serialised back
 * at the same offsets. The static methods form a facade: context setup goes to CryptContext, and
 * encrypting writes, decrypting reads and size lookups go to FileCryptUtil. The class also creates
 * the emmuser table that CryptContext writes login rows into.
 */
package com.lanretia.sandbox.crypt;

import android.content.Context;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.listener.ProgressListenner;
import com.lanretia.sandbox.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

public class CryptFileHead {

	byte[] signature;
	byte version;
	byte[] fileId;
	byte[] keyHash;
	byte[] cert;
	byte algorithm;
	byte lastBlockSize;
	byte[] reserved;
	

	public CryptFileHead() {
	}

	/**
	 * Slices at offsets 0, 7, 8, 44, 76, 108, 109 and 110, up to 144. That gives 7 signature
	 * bytes, one version byte, 36 for file id, 32 each for key hash and cert, one byte each for
	 * algorithm and last block size, and 34 reserved.
	 */
	private CryptFileHead(byte[] fileHeadBytes) {
		this.signature = StringUtil.copyOfRange(fileHeadBytes, 0 , 7);
		this.version = fileHeadBytes[7];
		this.fileId = StringUtil.copyOfRange(fileHeadBytes, 8, 44);
		this.keyHash = StringUtil.copyOfRange(fileHeadBytes, 44, 76);
		this.cert = StringUtil.copyOfRange(fileHeadBytes, 76, 108);
		this.algorithm = fileHeadBytes[108];
		this.lastBlockSize = fileHeadBytes[109];
		this.reserved = StringUtil.copyOfRange(fileHeadBytes, 110, 144);
	}

	/**
	 * Places each field at the offset the private constructor reads it from, in a fresh
	 * zero-filled 144-byte array.
	 */
	public final byte[] toBytes(){
		byte[] fileheadbytes = new byte[144];
		StringUtil.formartBytes(signature,fileheadbytes,0);
		fileheadbytes[7] = this.version;
		StringUtil.formartBytes(fileId,fileheadbytes,8);
		StringUtil.formartBytes(keyHash,fileheadbytes,44);
		StringUtil.formartBytes(cert,fileheadbytes,76);
		fileheadbytes[108] = this.algorithm;
		fileheadbytes[109] = this.lastBlockSize;
		StringUtil.formartBytes(reserved,fileheadbytes,110);
		return fileheadbytes;
	}
	public static CryptFileHead readHead(String realsourceFilePath) {
		CryptFileHead cryptfilehead = null;
		FileInputStream fileinput = null;
		// Any IOException, including a missing file, makes readHead return null; the stream is
		// closed in finally either way.
		try {
			byte[] fileheadbytes = new byte[144];
			File file = new File(realsourceFilePath);
			fileinput = new FileInputStream(file);
			fileinput.read(fileheadbytes);
			cryptfilehead = new CryptFileHead(fileheadbytes);
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, "CryptFileHead", "getCryptFileHead has error", e);
		} finally {
			if (fileinput != null) {
				try {
					fileinput.close();
				} catch (IOException e) {
					DebugLogger.log(Log.DEBUG, "CryptFileHead", "getCryptFileHead fileinput.close() has error", e);
				}
			}
		}
		return cryptfilehead;
	}
	public static boolean initCryptContext(Context context, String strUserName, String strPassWord, String deviceId, String token){
		return CryptContext.initCryptContext(context, strUserName, strPassWord,deviceId, token);
	}

	public static boolean initCryptContextFromDb(Context context) {
		return CryptContext.initCryptContextFromDb(context);
	}
	
	public static boolean writeBytes(byte[] bytes,String targetFilePath,boolean append){
		return FileCryptUtil.writeEncryptedBytes(bytes, targetFilePath, append);
	}
	public static boolean writeStream(InputStream is,String targetFilePath,boolean append,ProgressListenner listenner){
		return FileCryptUtil.encryptStreamToFile(is, targetFilePath, append, listenner);
	}
	public static boolean copyFile(String sourceFilePath, String targetFilePath) {
		return FileCryptUtil.encryptFile(sourceFilePath, targetFilePath);
	}
	
	public static long getFileSize(String realFilePath){
		return FileCryptUtil.getDecryptedFileLength(realFilePath);
	}
	
	/**
	 * context is not passed on, and decryptFile is called with append set to false.
	 */
	public static boolean copyFileOut(Context context, String sourceFilePath,
			String targetFilePath, ProgressListenner listenner) {
		return FileCryptUtil.decryptFile(sourceFilePath, targetFilePath, false,
				listenner);
	}
	
	public static String readString(String sourceFilePath){
		return FileCryptUtil.decryptFileToString(sourceFilePath);
	}
	public static byte[] readBytes(String sourceFilePath){
		return FileCryptUtil.decryptFileToBytes(sourceFilePath);
	}
	public static String encryptString(String str){
		return FileCryptUtil.encryptStr(str);
	}

	public static String decryptBase64(String base64enstr) {
		return FileCryptUtil.decryptBase64Str(base64enstr);
	}

	/**
	 * CryptContext stores this value in the password column of emmuser.
	 */
	public static String encryptPassword(String str) {
		return FileCryptUtil.encryptBase64Str(str);
	}
	public static void createUserTable(SQLiteDatabase db,boolean reset) {
		// IF NOT EXISTS lets this run on every login. The UNIQUE username is what makes
		// CryptContext's replace keep one row per user.
		String sql = "create table " + "IF NOT EXISTS " + "emmuser" + " ("
				+ "_id" + " integer primary key autoincrement, "
				+ "username" + " text UNIQUE, "
				+ "password" + " text, "
				+ "deviceid" + " text, "
				+ "token" + " text, "
				+ "loginstatus" + " text, "
				+ "usertype" + " text);";

		db.execSQL(sql);
	}
	
	
}
