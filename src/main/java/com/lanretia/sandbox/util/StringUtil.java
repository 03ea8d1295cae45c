/*
 * Small helpers for blank checks, byte array copies, MD5 hex strings and random UUID strings.
 */
package com.lanretia.sandbox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

public class StringUtil {

	public static boolean isBlank(String str) {
		// Text made only of whitespace counts as blank, because of trim.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}

	/**
	 * 把src复制到dest的offset处
	 */
	public static void formartBytes(byte[] src, byte[] dest, int offset) {
		// dest must have room for src.length bytes from offset, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(src, 0, dest, offset, src.length);
	}

	public static String getMD5Str(String str) {
		// Hashes the UTF-8 bytes and returns 32 lowercase hex characters.
		return new String(getMD5Bytes(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
	}

	/**
	 * md5的32位十六进制字符
	 */
	public static byte[] getMD5Bytes(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero, so byte 0x0a gives "0a" and not "a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().getBytes(StandardCharsets.US_ASCII);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is wrapped as
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static String createUID() {
		return UUID.randomUUID().toString();
	}
}
