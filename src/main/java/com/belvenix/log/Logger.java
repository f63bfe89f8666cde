/*
 * A logger that writes to standard error.
 */
package com.belvenix.log;

/**
 * Writes each message as one line on standard error, with its level and category.
 */
public class Logger {
    private String category;

    public Logger(String category) {
        this.category = category;
    }

    /**
     * Logs a message, or an exception by its toString, at level ERROR.
     */
    public void error(Object message) {
        write("ERROR", message);
    }

    /**
     * Logs a message, or an exception by its toString, at level WARN.
     */
    public void warn(Object message) {
        write("WARN", message);
    }

    private void write(String level, Object message) {
        // System.err is read on each call, so a redirected stream is followed.
        System.err.println(level + " [" + category + "] " + message);
    }
}
