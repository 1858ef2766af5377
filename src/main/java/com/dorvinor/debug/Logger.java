/*
 * Wraps android.util.Log so each message goes out under one shared tag, prefixed with the caller's
 * source name in brackets, as "[from] message". All output is gated by the private DEBUG switch,
 * which is false, so every method here currently writes nothing. memDump also needs
 * LOGGER_CLASS_MEMORY_LOG. Of the public per-area flags, this class reads only that memory flag.
 */
package com.dorvinor.debug;

import android.util.Log;

public class Logger {
	private static final String TAG = "dorvinor3";

	/**
	 * Public switches that other code can test before logging; they are Boolean objects and are
	 * unboxed wherever they are read.
	 */
	public static final Boolean LOGGER_CLASS_TYPE_MAIN = false;
	public static final Boolean LOGGER_CLASS_TYPE_MENU = false;
	public static final Boolean LOGGER_CLASS_TYPE_SERVER = false;
	public static final Boolean LOGGER_CLASS_TYPE_FRAGMENT = false;
	public static final Boolean LOGGER_CLASS_TYPE_FRAGMENT_IMAGE_COMMENTS = false;
	public static final Boolean LOGGER_CLASS_TYPE_GALLERY_LOADER = false;
	public static final Boolean LOGGER_CLASS_TYPE_FULLSCREEN = false;
	public static final Boolean LOGGER_CLASS_TYPE_FULLSCREEN_VIEW = false;
	public static final Boolean LOGGER_CLASS_TYPE_DONE_IMAGE = false;
	public static final Boolean LOGGER_CLASS_TYPE_ASYNC_IMAGE = false;
	public static final Boolean LOGGER_CLASS_TYPE_IMAGE_CACHE = false;
	public static final Boolean LOGGER_CLASS_TYPE_BITMAP_UTILS = false;
	public static final Boolean LOGGER_CLASS_TYPE_STEREO = false;	
	public static final Boolean LOGGER_CLASS_TYPE_COMMENTS_LOADER = false;
	public static final Boolean LOGGER_CLASS_TYPE_PROFILE = false;
	public static final Boolean LOGGER_CLASS_TYPE_GRID_ADAPTER = false;
	public static final Boolean LOGGER_CLASS_TYPE_PHOTOS_LIST_ADAPTER = false;
	
	public static final Boolean LOGGER_CLASS_MEMORY_LOG = false;
	public static final Boolean LOGGER_CLASS_SCROLLING_LOG = false;
	public static final Boolean LOGGER_CLASS_UPLOAD_LOG = false;
	public static final Boolean LOGGER_CLASS_DOWNLOAD_SPEED_LOG = false;
	public static final Boolean LOGGER_CLASS_BILLING = false;

	/**
	 * Master switch for every method below. The string concatenation sits inside each if, so no
	 * message string is built while it is false.
	 */
	private static final Boolean DEBUG = false;
	
	
	public static void e(String from, String message)
	{
		if (DEBUG) Log.e(TAG, "[" + from + "] " + message);
	}
	public static void i(String from, String message)
	{
		if (DEBUG) Log.i(TAG, "[" + from + "] " + message);
	}
	public static void v(String from, String message)
	{
		if (DEBUG) Log.v(TAG, "[" + from + "] " + message);
	}
	public static void w(String from, String message)
	{
		if (DEBUG) Log.w(TAG, "[" + from + "] " + message);
	}

	/**
	 * Dump the memory.
	 */
	public static void memDump(String from)
	{
		if (DEBUG) {
			// Reports the heap in kilobytes using integer division, so 16777216 bytes prints as
			// 16384 Kbyte; both DEBUG and this flag must be true for anything to be logged.
			if (LOGGER_CLASS_MEMORY_LOG)
			Log.i(TAG, "[" + from + "] " + "MAX = " + Runtime.getRuntime().maxMemory() / 1024 + " Kbyte " +
					 "FREE = " + Runtime.getRuntime().freeMemory() / 1024 + " Kbyte " +
					 "TOTAL = " + Runtime.getRuntime().totalMemory() / 1024 + " Kbyte ");
		}
	}
	
}
