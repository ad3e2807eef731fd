package com.pelnerex.viewer.libraries;

public class Base64 {

	/**
	 * Standard Base64 on one line, for example "pass" gives "cGFzcw==".
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
