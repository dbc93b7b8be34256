/*
 * Thin wrappers over android.util.Log that log any object's string form under one fixed tag at
 * error, debug or verbose priority, optionally with a throwable.
 */
package com.zenroza.mobile;

import android.util.Log;

public class TLog {
	
	public static void e(Object msg) {
		log(Log.ERROR, msg);
	}
	public static void e(Object msg, Throwable e) {
		Log.e("TrickTV",""+msg,e);
	}
	public static void d(Object msg) {
		log(Log.DEBUG, msg);
	}
	public static void v(Object msg) {
		log(Log.VERBOSE, msg);
	}
	public static void v(Object msg, Throwable e) {
		Log.v("TrickTV",""+msg,e);
	}
	
	private static void log(int priority, Object msg) {
		Log.println(priority, "TrickTV", ""+msg);
	}
}
