/*
 * Stand-in for the public-domain com.util.base64 encoder: hands on to java.util.Base64.
 */
package com.util.base64;

public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
