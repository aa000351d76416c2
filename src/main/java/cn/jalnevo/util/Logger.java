/*
 * Thin wrappers over android.util.Log: static calls take a tag each time, while instances reuse
 * the tag given to the constructor.
 */
package cn.jalnevo.util;

import android.util.Log;

@SuppressWarnings("static-method")
public class Logger {

    private final String tag;

    public Logger(String _tag) { tag = _tag; }

    /**
     * Returns the throwable passed in so a caller can write throw Logger.e(...); this one takes
     * the throwable before the message, unlike w and i.
     */
    public static<T extends Throwable> T e(String tag, T e, String msg) {
	Log.e(tag, msg, e);
	return e;
    }

    public static<T extends Throwable> T w(String tag, String msg, T e) {
	Log.w(tag, msg, e);
	return e;
    }

    public static<T extends Throwable> T i(String tag, String msg, T e) {
	Log.i(tag, msg, e);
	return e;
    }

    public void e(String msg) { Log.e(tag, msg); }
    public void e(String msg, Throwable e) { Log.e(tag, msg, e); }

    public void w(String msg) { Log.w(tag, msg); }
    public void w(String msg, Throwable e) { Log.w(tag, msg, e); }

    public void i(String msg) { Log.i(tag, msg); }
    public<T extends Throwable> T i(String msg, T e) {
	Log.i(tag, msg, e);
	return e;
    }

    public void d(String msg) { Log.d(tag, msg); }
    public<T extends Throwable> T d(String msg, T e) {
	Log.d(tag, msg, e);
	return e;
    }
    /**
     * Checks isLoggable first, so String.format runs only when debug output for this tag is
     * enabled; plain d always calls Log.d.
     */
    public void cd(String format, Object ... args) {
	if (isLoggable(Log.DEBUG)) {
	    Log.d(tag, String.format(format, args));
	}
    }

    public void v(String msg) { Log.v(tag, msg); }
    public<T extends Throwable> T v(String msg, T e) {
	Log.v(tag, msg, e);
	return e;
    }
    public void cv(String format, Object ... args) {
	if (isLoggable(Log.VERBOSE)) {
	    Log.v(tag, String.format(format, args));
	}
    }

    /**
     * Logs at info level.
     */
    public void log(String msg, Throwable t) { Log.i(tag, msg, t); }

    public boolean isLoggable(int level) { return Log.isLoggable(tag, level); }
}
