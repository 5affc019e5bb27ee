/*
 * Logs messages under a tag to the Android log and, when enabled, to a FileLogger file. A numeric
 * level gates each call: debug needs 3 or more, warn 1 or more, and error 0 or more. setLevel at 3
 * or above also turns file logging on, and below 3 turns it off. Each instance starts at level 1,
 * so debug and file output stay off until setLevel(3).
 */
package com.jalvotec.android;

import android.util.Log;

public class TaggedLogger {

    private FileLogger fileLogger;

    private boolean verbose = false;
    private boolean fileLogging = false;

    public TaggedLogger setEnabled(boolean enabled) {
        this.verbose = enabled;
        this.fileLogging = enabled;
        return this;
    }

    public TaggedLogger setLevel(int level) {
        if (level >= 3) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }
        this.level = level;
        return this;
    }

    /**
     * Public and writable; assigning it directly skips the file-logging switch done in setLevel.
     */
    public int level = 1;

    public static TaggedLogger create(String tag) {
        return new TaggedLogger(null, tag);
    }

    public static TaggedLogger create(String tag, String logFile) {
        return new TaggedLogger(logFile, tag);
    }

    public static TaggedLogger create(Class<?> clazz) {
        return create(clazz.getSimpleName());
    }

    public static TaggedLogger create(Class<?> clazz, String logFile) {
        return create(clazz.getSimpleName(), logFile);
    }

    private TaggedLogger() {
    }

    private TaggedLogger(String filename, String tag) {

        // Tags are cut to 20 characters, e.g. "0:ScioServiceConnection" becomes
        // "0:ScioServiceConnect".
        if (tag.length() > 20)
            tag = tag.substring(0, 20);

        this.tag = tag;

        this.setLevel(1);

        // A FileLogger is built for every logger even while file logging is off; filename becomes
        // its tag, so every logger made without one shares log_<date>.txt.
        fileLogger = new FileLogger(filename);

    }

    private String tag = "unknown";

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable e) {
        if (this.level < 3) return;
        if (fileLogging)
            fileLogger.writeLog(FileLogger.LogLevel.DEBUG, this.tag, message, e);

        if (e == null)
            Log.d(tag, message);
        else Log.d(tag, message, e);
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable e) {
        if (this.level < 1) return;
        if (fileLogging)
            fileLogger.writeLog(FileLogger.LogLevel.WARNING, this.tag, message, e);

        if (e == null)
            Log.w(tag, message);
        else {
            logEvent("warning", message, e);
            Log.w(tag, message, e);
        }
    }


    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable e) {
        // Errors log at every level of 0 or more; only a negative level silences them.
        if (this.level < 0) return;
        if (fileLogging)
            fileLogger.writeLog(FileLogger.LogLevel.ERROR, this.tag, message, e);

        if (e == null)
            Log.e(tag, message);
        else {
            Log.e(tag, message, e);
            logEvent("error", message, e);
        }
    }

    private void logEvent(String severity, String message, Throwable e) {
    }

}
