/*
 * Saves typed values in a Properties file, putting a type prefix in front of each key so that a
 * read with the prefixed key knows which parser to use. Every save loads the whole file, sets one
 * property and writes the whole file back. A file that cannot be read makes the save return false,
 * so the file must exist first. Arrays are kept as JSON arrays of strings, and when encryption is
 * on only the value goes through FileCryptUtil, never the key.
 */
package com.lanretia.sandbox.container;

import android.util.Log;

import com.lanretia.log.DebugLogger;
import com.lanretia.sandbox.crypt.FileCryptUtil;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Properties;

/**
 * 配置文件存储，键前加类型前缀，加密时只加密值
 */
public class PropertyFileStore {

	/**
	 * String, Integer, Double, Boolean, String[], Integer[], Double[], Boolean[]
	 */
	public static final String[] typePrefixes = { "s_", "i_", "d_", "b_", "sa_", "ia_", "da_", "ba_" };

	/**
	 * Entry i matches typePrefixes[i] for single values, and typePrefixes[i + 4] for arrays of
	 * that type.
	 */
	private static final Class<?>[] types = { String.class, Integer.class, Double.class, Boolean.class };

	/**
	 * For example, key "visits" with Integer 3 is stored as i_visits=3. Any class outside the four
	 * types throws IllegalArgumentException.
	 */
	public static boolean saveObject(String key, Object value, String path, boolean encrypt) {
		return saveProperty(typePrefixes[typeIndex(value.getClass())] + key, String.valueOf(value), path, encrypt);
	}

	public static boolean saveObjectArray(String key, Object[] value, String path, boolean encrypt) {
		JSONArray array = new JSONArray();
		for (Object item : value) {
			array.put(String.valueOf(item));
		}
		// The prefix is chosen by component type, so Integer[]{1, -2} becomes ia_key=["1","-2"].
		// Every element is stored as its string form.
		return saveProperty(typePrefixes[typeIndex(value.getClass().getComponentType()) + 4] + key, array.toString(), path, encrypt);
	}

	/**
	 * The key must already carry its prefix, because prefixIndex reads it to choose the parser. A
	 * value that does not parse, such as "x" under i_, throws from parse.
	 */
	public static Object getObject(String key, String path, Object defaultValue, boolean encrypt) {
		String value = getProperty(key, path, encrypt);
		if (value == null) {
			return defaultValue;
		}
		return parse(value, prefixIndex(key));
	}

	public static Object[] getObjectArray(String key, String path, boolean encrypt) {
		String value = getProperty(key, path, encrypt);
		if (value == null) {
			return null;
		}
		try {
			// Array prefixes give 0 to 3 here. A single-value prefix gives a negative index, and a
			// bad element makes parse throw; both are caught below and return null.
			int index = prefixIndex(key) - 4;
			JSONArray array = new JSONArray(value);
			Object[] result = (Object[]) Array.newInstance(types[index], array.length());
			for (int i = 0; i < result.length; i++) {
				result[i] = parse(array.getString(i), index);
			}
			return result;
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "PropertyFileStore", "getObjectArray has error", e);
		}
		return null;
	}

	public static boolean removeProperty(String key, String path) {
		Properties properties = load(path);
		if (properties == null) {
			return false;
		}
		// Removes the key under every prefix, so one name stored as several types is cleared in
		// one call.
		for (String prefix : typePrefixes) {
			properties.remove(prefix + key);
		}
		return store(properties, path);
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	private static boolean saveProperty(String key, String value, String path, boolean encrypt) {
		Properties properties = load(path);
		// Encryption runs before the null checks, so a null result from encryptStr also makes the
		// save fail.
		String stored = encrypt ? FileCryptUtil.encryptStr(value) : value;
		if (properties == null || stored == null) {
			return false;
		}
		properties.setProperty(key, stored);
		return store(properties, path);
	}

	private static String getProperty(String key, String path, boolean encrypt) {
		Properties properties = load(path);
		String value = properties == null ? null : properties.getProperty(key);
		// A missing key, or a store without encryption, returns the raw value without decrypting.
		if (value == null || !encrypt) {
			return value;
		}
		return FileCryptUtil.decryptString(value);
	}

	private static Object parse(String value, int index) {
		switch (index) {
			case 1:
				return Integer.valueOf(value);
			case 2:
				return Double.valueOf(value);
			case 3:
				return Boolean.valueOf(value);
			default:
				return value;
		}
	}

	private static int typeIndex(Class<?> type) {
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) {
				return i;
			}
		}
		throw new IllegalArgumentException("不支持的类型: " + type);
	}

	private static int prefixIndex(String key) {
		for (int i = 0; i < typePrefixes.length; i++) {
			if (key.startsWith(typePrefixes[i])) {
				return i;
			}
		}
		// A key with no known prefix is treated as a String.
		return 0;
	}

	/**
	 * Returns null on any read failure, a missing file included, so that callers treat null as
	 * failure.
	 */
	private static Properties load(String path) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
			return properties;
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "PropertyFileStore", "load has error", e);
		}
		return null;
	}

	private static boolean store(Properties properties, String path) {
		// The file is rewritten in full, and Properties.store also writes a date comment line at
		// the top.
		try (OutputStream out = new FileOutputStream(path)) {
			properties.store(out, null);
			return true;
		} catch (Exception e) {
			DebugLogger.log(Log.DEBUG, "PropertyFileStore", "store has error", e);
		}
		return false;
	}
}
