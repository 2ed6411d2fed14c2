/*
 * Replacement for the outside logging library com.axhive.logging, which can't be had here: only the
 * members this app calls, writing to android.util.Log. It is not the real library.
 */
package com.axhive.logging;

import android.util.Log;

public final class LogFactory {
    private static final LogFactory INSTANCE = new LogFactory();

    public static LogFactory get() {
        return INSTANCE;
    }

    /**
     * Logs an info message tagged with the simple name of the class it comes from.
     */
    public void i(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }
}
