// Stand-in for the slf4j Android binding's logger (org.slf4j.impl.AndroidLogger); writes through android.util.Log, with setLogLevel(int).
package org.slf4j.impl;

import android.util.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Writes through android.util.Log with the logger name, cut to 23 characters, as the tag. Messages
 * below the level kept by setLogLevel (default INFO) are dropped.
 */
public final class AndroidLogger extends MarkerIgnoringBase {
    private static final long serialVersionUID = 1L;
    private static final int MAX_TAG_LENGTH = 23;

    private static volatile int logLevel = Log.INFO;

    private final String tag;

    AndroidLogger(String name) {
        this.name = name;
        // A plain cut to 23 characters; the slf4j Android binding shortens long names its own way.
        this.tag = name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    /**
     * Sets the lowest priority that is written, as an android.util.Log priority (VERBOSE..ERROR).
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Compares with the level kept here, not Log.isLoggable, so per-tag levels set on the device
     * have no effect, unlike the slf4j Android binding.
     */
    private static boolean isEnabled(int priority) {
        return priority >= logLevel;
    }

    private void log(int priority, String msg, Throwable t) {
        if (!isEnabled(priority)) {
            return;
        }
        if (t != null) {
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, msg);
    }

    private void format(int priority, String format, Object... args) {
        if (!isEnabled(priority)) {
            return;
        }
        FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
        log(priority, ft.getMessage(), ft.getThrowable());
    }

    @Override
    public boolean isTraceEnabled() {
        return isEnabled(Log.VERBOSE);
    }

    @Override
    public void trace(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    @Override
    public void trace(String format, Object arg) {
        format(Log.VERBOSE, format, arg);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        format(Log.VERBOSE, format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        format(Log.VERBOSE, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        log(Log.VERBOSE, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabled(Log.DEBUG);
    }

    @Override
    public void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }

    @Override
    public void debug(String format, Object arg) {
        format(Log.DEBUG, format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        format(Log.DEBUG, format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... arguments) {
        format(Log.DEBUG, format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(Log.DEBUG, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return isEnabled(Log.INFO);
    }

    @Override
    public void info(String msg) {
        log(Log.INFO, msg, null);
    }

    @Override
    public void info(String format, Object arg) {
        format(Log.INFO, format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        format(Log.INFO, format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... arguments) {
        format(Log.INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(Log.INFO, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return isEnabled(Log.WARN);
    }

    @Override
    public void warn(String msg) {
        log(Log.WARN, msg, null);
    }

    @Override
    public void warn(String format, Object arg) {
        format(Log.WARN, format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        format(Log.WARN, format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... arguments) {
        format(Log.WARN, format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(Log.WARN, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return isEnabled(Log.ERROR);
    }

    @Override
    public void error(String msg) {
        log(Log.ERROR, msg, null);
    }

    @Override
    public void error(String format, Object arg) {
        format(Log.ERROR, format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        format(Log.ERROR, format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        format(Log.ERROR, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }
}
