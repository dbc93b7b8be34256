/*
 * Stores byte and text files under the app's private files folder and reads them back whole. A
 * failed save or read is only printed, and reading gives null for a missing or unreadable file, so
 * callers must handle null.
 */
package com.zenroza.mobile.backend;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files kept in the app's files folder: the units list (locator) and the TV remotes.
 */
public class DataCache {

	private static final String LOCATOR = "locator.json";

	private static void save(Context context, String path, byte[] data) {
		try {
			File file = new File(context.getFilesDir(), path);
			// Without the parent folders, a path with subfolders could not be opened for writing.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Callers get no sign of a failed write beyond this printed line.
			System.out.println("DataCache: " + e.toString());
		}
	}

	private static byte[] read(Context context, String path) {
		File file = new File(context.getFilesDir(), path);
		// A file that was never saved reads as null, just as an I/O failure does.
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			System.out.println("DataCache: " + e.toString());
			return null;
		}
	}

	public static void saveLocator(Context context, String json) {
		// getBytes() uses the platform default charset, as does new String in readTV, so the two
		// match.
		save(context, LOCATOR, json.getBytes());
	}

	public static void saveTV(Context context, String path, String json) {
		save(context, path, json.getBytes());
	}

	public static String readTV(Context context, String path) {
		byte[] data = read(context, path);
		return data == null ? null : new String(data);
	}

	public static void saveTVBackground(Context context, String path, byte[] data) {
		save(context, path, data);
	}

	public static byte[] readTVBackground(Context context, String path) {
		return read(context, path);
	}
}
