package com.zenroza.mobile;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	/**
	 * @return the MD5 hash of the string's UTF-8 bytes, as 32 lower-case hex digits
	 */
	public static String stringToMD5Hex(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(intToHex(b & 0xFF, 2));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the dotted IPv4 address as 8 hex digits, two a byte
	 */
	public static String ipToHex(String dottedIp) {
		StringBuilder hex = new StringBuilder();
		for (String part : dottedIp.split("\\.")) {
			hex.append(intToHex(Integer.parseInt(part), 2));
		}
		return hex.toString();
	}

	public static String intToHex(int value, int digits) {
		return String.format("%0" + digits + "x", value);
	}
}
