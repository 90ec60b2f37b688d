/*
 * Wraps android.util.Log behind one switch. Each method writes only when DEBUG is true and the
 * message is neither null nor empty; otherwise the call does nothing. The one-argument overloads
 * use the matching level name below as their tag.
 */
package com.bellarex.thermometer.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
	
	/**
	 * These tags are used by the one-argument overloads, so d("x") logs "x" under the tag "DEBUG".
	 */
	public static final String LOG_VERBOSE = "VERBOSE";
	public static final String LOG_DEBUG = "DEBUG";
	public static final String LOG_WARN = "WARN";
	public static final String LOG_ERROR = "ERROR";
	public static final String LOG_INFO = "INFO";
	public static final String LOG_INTERFACE = "INTERFACE";
	
	/**
	 * Master switch, false by default. It is package-private and not final, so only code in this
	 * package can turn logging on at run time.
	 */
	static boolean DEBUG = false;


	public static void d(String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.d(LOG_DEBUG, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.e(LOG_ERROR, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.e(tag, msg);
		}
	}

	/**
	 * The exception's stack trace is lost too when msg is empty, since the same guard applies.
	 */
	public static void e(String tag, String msg, Exception e) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.e(tag, msg, e);
		}
	}

	public static void w(String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.w(LOG_WARN, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Exception e) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.w(tag, msg, e);
		}
	}

	public static void i(String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.i(LOG_INFO, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void v(String msg) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.v(LOG_VERBOSE, msg);
		}
	}

	public static void v(String tag, String msg, Exception e) {
		if (!TextUtils.isEmpty(msg) && DEBUG) {
			Log.v(tag, msg, e);
		}
	}
}
