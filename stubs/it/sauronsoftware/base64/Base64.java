/*
 * Stand-in for the sauronsoftware Base64 jar, which no registry serves:
 * hands each call on to java.util.Base64.
 */
package it.sauronsoftware.base64;

public class Base64 {

	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}

	public static byte[] decode(byte[] bytes) {
		return java.util.Base64.getDecoder().decode(bytes);
	}
}
