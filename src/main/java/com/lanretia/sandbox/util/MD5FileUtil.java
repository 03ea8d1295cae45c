/*
 * Computes lowercase hex MD5 strings, either of a whole file read fully into memory or of a string
 * through StringUtil. A file that cannot be read is logged and gives null.
 */
package com.lanretia.sandbox.util;

import android.util.Log;

import com.lanretia.log.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MD5FileUtil {

	public static String getFileMD5String(File file) {
		try {
			return new String(StringUtil.getMD5Bytes(Files.readAllBytes(file.toPath())), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			DebugLogger.log(Log.DEBUG, "MD5FileUtil", "getFileMD5String has error", e);
		}
		return null;
	}

	public static String getMD5String(String str) {
		return StringUtil.getMD5Str(str);
	}
}
