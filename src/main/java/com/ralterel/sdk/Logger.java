package com.ralterel.sdk;

import android.util.Log;

public abstract class Logger {

    public static boolean logEnabled = true;
    /** The DEBUG resource's value, read when RalterelClient starts. */
    public static boolean debugEnabled;
    public static String logFilePath;
    public static String logIndexPath;

    public static void logDebug(String tag, String message) {
        if (debugEnabled)
            Log.d(tag, message);
        if (logEnabled)
            writeLogEntry(tag, message, "D");
    }

    public static void logInfo(String tag, String message) {
        if (debugEnabled)
            Log.i(tag, message);
        if (logEnabled)
            writeLogEntry(tag, message, "I");
    }

    public static synchronized void writeLogEntry(String tag, String message, String type) {
        // Any failure is swallowed, so logging never throws to callers.
        try {
            if (logFilePath == null) return;
            if (logIndexPath == null) return;
            // Tags over 70 characters and messages over 400 are shortened before writing.
            if (tag.length() > 70)
                tag = tag.substring(0, 70);
            if (message.length() > 400)
                message = message.substring(0, 399);
            // The file at logIndexPath holds a rolling counter. Empty or non-numeric content
            // restarts it at 0.
            final String oldCounter = FileUtils.readFile(logIndexPath);
            int counter;
            if (oldCounter == null || oldCounter.equalsIgnoreCase(""))
                counter = 0;
            else {
                try {
                    counter = Integer.parseInt(oldCounter);
                } catch (Exception e) {
                    counter = 0;
                }
            }
            new LogWriter(tag, message, type, counter).start();
            counter = counter + 1;
            if (logIndexPath != null) {
                // The counter wraps at 1000, so the stored value stays within 0 to 999.
                if (counter == 1000) counter = 0;
                if (logEnabled)
                    FileUtils.writeFile(logIndexPath, counter + "");
            }
        } catch (Exception ignored) {
        }
    }
}
