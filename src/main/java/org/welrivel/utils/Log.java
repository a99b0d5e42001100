/*
 * Filters each message against a shared level, prints it to logcat, and appends a timestamped copy
 * to a file in the app's files dir when file output is on. File output needs a context, so init
 * must run first. The settings live in volatile static fields, so any thread may change them.
 */
package org.welrivel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging of the SDK: android.util.Log behind a level filter, optionally copied to "welrivel.log"
 * in the files dir. Levels: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
 */
public final class Log {
	private static final String FILE_NAME = "welrivel.log";
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is only used under the Log.class
	 * lock.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private static volatile int sLevel = 4;
	private static volatile boolean sUseFile;
	private static volatile Context sContext;

	private Log() {
	}

	/** Remembers the application context (needed for the log file). */
	public static void init(Context context) {
		// Falls back to the given context if there is no application context.
		Context app = context.getApplicationContext();
		sContext = app != null ? app : context;
	}

	public static void setLogLevel(int level) {
		sLevel = level;
	}

	public static void setUseFile(boolean useFile) {
		sUseFile = useFile;
	}

	public static void e(String tag, String msg) { log(1, tag, msg, null); }
	public static void e(String tag, String msg, Throwable tr) { log(1, tag, msg, tr); }
	public static void w(String tag, String msg) { log(2, tag, msg, null); }
	public static void w(String tag, String msg, Throwable tr) { log(2, tag, msg, tr); }
	public static void i(String tag, String msg) { log(3, tag, msg, null); }
	public static void i(String tag, String msg, Throwable tr) { log(3, tag, msg, tr); }
	public static void d(String tag, String msg) { log(4, tag, msg, null); }
	public static void d(String tag, String msg, Throwable tr) { log(4, tag, msg, tr); }
	public static void v(String tag, String msg) { log(5, tag, msg, null); }
	public static void v(String tag, String msg, Throwable tr) { log(5, tag, msg, tr); }

	private static void log(int level, String tag, String msg, Throwable tr) {
		// Every call passes level 1 or higher, so setting level 0 silences all output.
		if (level > sLevel) {
			return;
		}
		String text = tr == null ? String.valueOf(msg) : msg + '\n' + android.util.Log.getStackTraceString(tr);
		// android.util.Log.ERROR is 6, so level 1 maps to 6 (ERROR) and level 5 maps to 2
		// (VERBOSE).
		int priority = android.util.Log.ERROR + 1 - level; // 1 -> ERROR .. 5 -> VERBOSE
		android.util.Log.println(priority, tag, text);
		// Read once into a local so the null check and the use see the same value.
		Context ctx = sContext;
		if (sUseFile && ctx != null) {
			synchronized (Log.class) {
				try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), FILE_NAME), true)) {
					// Priority indexes the letter string: priority 2 gives 'V' and priority 6
					// gives 'E'.
					w.write(TIME.format(new Date()) + ' ' + "  VDIWE".charAt(priority) + ' ' + tag + ": " + text + '\n');
				} catch (IOException ignored) {
					// the log file is best effort
				}
			}
		}
	}
}
