/*
 * Wraps android.util.Log behind static level methods that share one tag, a level bitmask and two
 * format flags held in static fields. Each method tests its bit in the filter, then getLogMessage
 * prefixes the text with the current time in milliseconds and the caller's class name, each when
 * enabled. The init overloads replace the static-block defaults for all later calls.
 */
package com.telvino.sapphirepyramid.util;

import android.util.Log;

/**
 * A replacement for a standard android.util.Log to automate use and keep in large projects.
 */
public class SPLog {

    /**
     * Each level is its own bit so a filter can combine them; ALL adds up to 31.
     */
    public static final int D = 1;
    public static final int I = 2;
    public static final int W = 4;
    public static final int E = 8;
    public static final int V = 16;
    public static final int ALL = D + I + W + E + V;

    /**
     * For example filter = E + W = 12 passes e() (12 & 8 = 8) but drops i() (12 & 2 = 0).
     */
    static int filter;
    static boolean use_time;
    static boolean use_from;
    static int stackTraceIndex;
    static String sLogTag;

    static {
        stackTraceIndex = 4;
        filter = ALL;
        sLogTag = "LOG";
        use_time = true;
        use_from = false;
    }

    public static void init(boolean time, boolean from, int filter) {
        // Also resets the tag to "LOG".
        init("LOG", time, from, filter);
    }

    public static void init(String tag, boolean time, boolean from, int filter) {
        sLogTag = tag;
        use_time = time;
        use_from = from;
        SPLog.filter = filter;
    }

    public static void init(String tag) {
        sLogTag = tag;
    }

    /**
     * Forces names to 30 characters: longer ones keep their last 30 and turn their first three
     * into "..." when none is whitespace, shorter ones are padded with spaces.
     */
    private static String cap(String s) {
        int length = s.length();
        if (length > 30) {
            s = s.substring(length - 30, length);
            s = s.replaceAll("^\\S\\S\\S", "...");
        } else {
            while (s.length() < 30) {
                s = s + " ";
            }
        }
        return s;
    }

    private static String getLogMessage(String entrada) {
        String time = "" + System.currentTimeMillis();
        // Reads the class of the stack frame at depth stackTraceIndex and strips a fixed package
        // prefix.
        String fullClassName = Thread.currentThread().getStackTrace()[stackTraceIndex]
                .getClassName().replaceAll("net.example.previousapp.", "");
        return (!use_time ? "" : time)
                + (use_from ? "(" + cap(fullClassName) + ")" : "") + "> "
                + entrada;
    }

    public static void i(String s) {
        if ((filter & I) != 0)
            Log.i(sLogTag, getLogMessage(s));
    }

    public static void i(String s, Throwable e) {
        // The message and the throwable go out as two separate log entries.
        i(s);
        if ((filter & I) != 0)
            Log.i(sLogTag, "Exception/Error: ", e);
    }

    public static void w(String s) {
        if ((filter & W) != 0)
            Log.w(sLogTag, getLogMessage(s));
    }

    public static void w(String s, Throwable e) {
        w(s);
        if ((filter & W) != 0)
            Log.w(sLogTag, "Exception/Error: ", e);
    }

    public static void d(String s) {
        if ((filter & D) != 0)
            Log.d(sLogTag, getLogMessage(s));
    }

    public static void d(String s, Throwable e) {
        d(s);
        if ((filter & D) != 0)
            Log.d(sLogTag, "Exception/Error: ", e);
    }

    public static void e(String s) {
        if ((filter & E) != 0)
            Log.e(sLogTag, getLogMessage(s));
    }

    public static void e(String s, Throwable e) {
        e(s);
        if ((filter & E) != 0)
            Log.e(sLogTag, "Exception/Error: ", e);
    }

    public static void v(String s) {
        if ((filter & V) != 0)
            Log.v(sLogTag, getLogMessage(s));
    }

    public static void v(String s, Throwable e) {
        v(s);
        if ((filter & V) != 0)
            Log.v(sLogTag, "Exception/Error: ", e);
    }
}
