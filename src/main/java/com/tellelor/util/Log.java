/*
 * Returns a java.util.logging logger, or logs an info message to one, named after the class that
 * made the call, found from the current stack.
 */
package com.tellelor.util;

import java.util.logging.Logger;

/**
 * Hands out java.util.logging loggers named after the calling class.
 */
public class Log {
    public static Logger getLogger() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // trace[0] is this method itself, so trace[1] is the caller.
        return Logger.getLogger(trace.length > 1 ? trace[1].getClassName() : "com.tellelor");
    }

    public static void info(String message) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        Logger.getLogger(trace.length > 1 ? trace[1].getClassName() : "com.tellelor").info(message);
    }
}
