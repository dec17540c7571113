package com.cyrimex.senestro.core.classes.statics;

import android.os.Environment;
import android.util.Log;

import com.cyrimex.senestro.core.utils.statics.StaticFileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StaticLogClass {
    private static String logPath = null;

    private static int logIndex = 0;

    /**
     * Logs an error message along with an optional stack trace.
     *
     * @param message   The error message.
     * @param throwable The throwable containing the stack trace (can be null).
     */
    public static void error(String message, Throwable throwable) {
        saveLog(formatLog(message, throwable), "errors");
    }

    /**
     * Formats the log message with an index and optional stack trace.
     *
     * @param message   The log message.
     * @param throwable The throwable containing the stack trace (can be null).
     * @return           The formatted log message.
     */
    private static String formatLog(String message, Throwable throwable) {
        // One counter serves both files, so indices in each file can skip (for example 1, 3), and
        // it restarts at 1 in each process.
        logIndex++;
        String formattedMessage = "<< LOG INDEX NUMBER " + logIndex + " >>";
        formattedMessage += "\n MESSAGE >> " + message;

        if (throwable != null) {
            formattedMessage += "\n STACK TRACE >> " + Log.getStackTraceString(throwable);
        }
        return formattedMessage;
    }

    /**
     * Logs a general message along with an optional stack trace.
     *
     * @param message   The log message.
     * @param throwable The throwable containing the stack trace (can be null).
     */
    public static void message(String message, Throwable throwable) {
        saveLog(formatLog(message, throwable), "messages");
    }

    /**
     * Saves the log message to the specified log file.
     *
     * @param log       The formatted log message.
     * @param fileName  The base name of the log file (without extension).
     */
    private static void saveLog(String log, String fileName) {
        // The path is read on every call, so setPath applies from the next entry onward.
        String path = (logPath != null) ? logPath : Environment.getExternalStorageDirectory().getAbsolutePath() + "/Logs";
        if (StaticFileUtils.isDirectory(path)) {
            File logfile = new File(path, fileName + ".txt");
            // Append mode keeps earlier entries, and each entry ends with a blank line. The writer
            // is closed even when an append fails.
            try (FileWriter filewriter = new FileWriter(logfile, true)) {
                filewriter.append(log);
                filewriter.append("\n\n");
            } catch (IOException e) {
                // Write failures are only printed and are never passed to the caller.
                e.printStackTrace();
            }
        } else {
            // The retry happens only once the directory exists, so a failed create drops the entry
            // instead of recursing forever.
            StaticFileUtils.createDirectory(path);
            if (StaticFileUtils.isDirectory(path)) {
                // Retry saving the log to the newly created directory.
                saveLog(log, fileName);
            }
        }
    }

    /**
     * Sets the path for saving log files.
     *
     * @param path The path where log files should be saved.
     */
    public static void setPath(String path) {
        // Passing null restores the default Logs folder under external storage.
        logPath = path;
    }
}
