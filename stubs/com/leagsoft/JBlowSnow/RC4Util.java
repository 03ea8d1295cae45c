/*
 * Stand-in for the vendor jar's RC4Util, which no registry serves: real RC4 of the
 * UTF-8 data under the UTF-8 key, through the JDK's cipher, returned as lower-case hex.
 */
package com.leagsoft.JBlowSnow;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4Util {

	public static String enRC4Str(String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "RC4"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("RC4 unavailable", e);
		}
	}
}
