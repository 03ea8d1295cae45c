/*
 * Stores typed key/value entries in one per-user property file, handing each read and write to
 * PropertyFileStore with the resolved path and the encrypt flag. The constructor resolves the real
 * path once and creates the file. Every put first runs createFile, so a write still works after
 * clear() has removed the file. Each getter prepends a type-specific entry of
 * PropertyFileStore.typePrefixes to the key before the lookup. After close() the path fields are
 * null, so no other method should be called on the instance.
 */
package com.lanretia.sandbox.container;

import android.content.Context;
import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.util.FileControl;
import com.lanretia.sandbox.util.StringUtil;

import java.io.File;

public class DataContainer {

	/**
	 * Path as the caller gave it; only the constructor, getter, setter and close touch it, and all
	 * I/O goes through strRealFilePath, so setStrFilePath does not move the container to a
	 * different file.
	 */
	private String strFilePath;
	private String strRealFilePath;
	private boolean encrypt;
	private File file;


	public DataContainer(Context context, String username, String strFilePath,
			boolean encrypt) throws Exception {
		this.strFilePath = strFilePath;
		this.encrypt = encrypt;
		strRealFilePath = FileControl.getRealUserFilePath(context, username,
				strFilePath);
		// A blank resolved path fails construction with an exception rather than leaving an
		// instance with no file behind it.
		if (StringUtil.isBlank(strRealFilePath)) {
			throw new Exception("初始化配置文件容器异常");
		}
		createFile();
	}

	public String getStrFilePath() {
		return strFilePath;
	}

	public void setStrFilePath(String strFilePath) {
		this.strFilePath = strFilePath;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Creates any missing parent directories and then an empty file. A createNewFile failure is
	 * only logged, so the PropertyFileStore call that follows runs against whatever is on disk.
	 */
	public void createFile() {
		file = new File(strRealFilePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				DebugLogger.log(Log.DEBUG, "DataContainer", "createFile has a error", e);
			}
		}
	}

	/**
	 * Every put passes the bare key on to PropertyFileStore; the four array overloads call
	 * saveObjectArray instead of saveObject.
	 */
	public boolean put(String key, String value) {
		createFile();
		return PropertyFileStore.saveObject(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, Integer value) {
		createFile();
		return PropertyFileStore.saveObject(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, Double value) {
		createFile();
		return PropertyFileStore.saveObject(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, Boolean value) {
		createFile();
		return PropertyFileStore.saveObject(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, String[] value) {
		createFile();
		return PropertyFileStore.saveObjectArray(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, Integer[] value) {
		createFile();
		return PropertyFileStore.saveObjectArray(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, Double[] value) {
		createFile();
		return PropertyFileStore.saveObjectArray(key, value, strRealFilePath, encrypt);
	}

	public boolean put(String key, Boolean[] value) {
		createFile();
		return PropertyFileStore.saveObjectArray(key, value,  strRealFilePath, encrypt);
	}

	public String getString(String key) {
		// Indexes 0 to 7 of typePrefixes select String, Integer, Double and Boolean, then the four
		// array types, in the same order as the put overloads. For example, getInt on a key stored
		// with put(key, "5") looks up typePrefixes[1] + key rather than typePrefixes[0] + key.
		return (String) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[0] + key, strRealFilePath, null, encrypt);
	}

	public Integer getInt(String key) {
		return (Integer) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[1] + key,  strRealFilePath, null, encrypt);
	}

	public Double getDouble(String key) {
		return (Double) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[2] + key,  strRealFilePath, null, encrypt);
	}

	public Boolean getBoolean(String key) {
		return (Boolean) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[3] + key,  strRealFilePath, null, encrypt);
	}

	public String[] getStringArr(String key) {
		return (String[]) PropertyFileStore.getObjectArray(PropertyFileStore.typePrefixes[4] + key, strRealFilePath, encrypt);
	}

	public Integer[] getIntArr(String key) {
		return (Integer[]) PropertyFileStore.getObjectArray(PropertyFileStore.typePrefixes[5] + key, strRealFilePath, encrypt);
	}

	public Double[] getDoubleArr(String key) {
		return (Double[]) PropertyFileStore.getObjectArray(PropertyFileStore.typePrefixes[6] + key,  strRealFilePath, encrypt);
	}

	public Boolean[] getBooleanArr(String key) {
		return (Boolean[]) PropertyFileStore.getObjectArray(PropertyFileStore.typePrefixes[7] + key,  strRealFilePath, encrypt);
	}

	/**
	 * These make the same lookups as the one-argument getters, which pass null where these pass
	 * the caller's default.
	 */
	public String getString(String key, String strdefault) {
		return (String) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[0] + key, strRealFilePath, strdefault, encrypt);
	}

	public Integer getInt(String key, Integer idefault) {
		return (Integer) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[1] + key, strRealFilePath, idefault, encrypt);
	}

	public Double getDouble(String key, Double ddefault) {
		return (Double) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[2] + key, strRealFilePath, ddefault, encrypt);
	}

	public Boolean getBoolean(String key, Boolean bdefault) {
		return (Boolean) PropertyFileStore.getObject(PropertyFileStore.typePrefixes[3] + key, strRealFilePath, bdefault, encrypt);
	}

	/**
	 * Only drops the references and leaves the file on disk. After this, createFile would call new
	 * File(null), which throws NullPointerException.
	 */
	public void close() {
		this.file = null;
		this.strFilePath = null;
		this.strRealFilePath = null;
	}

	public boolean delete(String key) {
		return PropertyFileStore.removeProperty(key, strRealFilePath);
	}

	/**
	 * Deletes the whole property file; the next put recreates it empty through createFile.
	 */
	public boolean clear() {
		return PropertyFileStore.deleteFile(strRealFilePath);
	}


}
