/*
 * Writes one log entry on its own thread into a fixed 500-character slot of the file at
 * Logger.logFilePath. The writer seeks to slot * 500 and overwrites whatever is there, so reusing
 * a slot number replaces the older entry in place. Each run opens and closes the file itself, and
 * I/O failures are only printed.
 */
package com.ralterel.sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class LogWriter extends Thread {
    public final String tag;
    public final String message;
    public final String priority;
    public final int slot;

    public LogWriter(String tag, String message, String priority, int slot) {
        super();
        this.tag = tag;
        this.message = message;
        this.priority = priority;
        this.slot = slot;
    }

    @Override
    public void run() {
        Date date = new Date(System.currentTimeMillis());
        // A new formatter on each run keeps concurrent writers from sharing one SimpleDateFormat.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String time = dateFormat.format(date);
        // Max 500 characters
        String logLine = "\n" + time + " - " + this.priority + "/" + this.tag + ": " +
                this.message;
        // Short entries are padded with fill = 500 - (tag + message + 30) - 1 spaces. For example,
        // a tag of 5 and a message of 100 get 364 spaces. Entries that fill the slot get none.
        int fill = 500 - (this.tag.length() + this.message.length() + 30) - 1;
        // With a one-character priority the fixed parts take 31 characters, so a padded line is
        // exactly 500: 31 + 5 + 100 + 364.
        if (fill > 0) {
            char[] spaces = new char[fill];
            Arrays.fill(spaces, ' ');
            logLine += new String(spaces);
        }
        try {
            RandomAccessFile logFile = new RandomAccessFile(new File(Logger.logFilePath), "rw");
            logFile.seek(this.slot * 500);
            logFile.write(logLine.getBytes());
            logFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
