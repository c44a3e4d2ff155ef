/*
 * Writes each message to logcat at info level and, once init has given a file path, also appends
 * it with a millisecond timestamp to that file.
 */
package com.pelrelio.myutil.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** App log: "{}" placeholders are filled with the arguments in order; lines go to logcat and the log file. */
public class AppLog {
    private static String filePath;
    private static String tag = "AppLog";
    private static boolean enabled = true;

    public static void init(String filePath, String tag, boolean enable) {
        AppLog.filePath = filePath;
        AppLog.tag = tag;
        AppLog.enabled = enable;
    }

    public static void log(String fmt, Object... args) {
        // Returns before formatting, so disabled logging does no string work.
        if (!enabled) {
            return;
        }
        String msg = format(fmt, args);
        Log.i(tag, msg);
        if (filePath == null) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg + "\n";
        // The class lock keeps lines from concurrent calls whole; the file is opened in append
        // mode for each line, and a write failure is only reported to logcat.
        synchronized (AppLog.class) {
            try (FileWriter writer = new FileWriter(filePath, true)) {
                writer.write(line);
            } catch (IOException e) {
                Log.w(tag, "log file not writable: " + filePath);
            }
        }
    }

    static String format(String fmt, Object... args) {
        // Without arguments fmt comes back unchanged, even with placeholders in it; a null fmt
        // becomes the text null.
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // Stops when arguments or placeholders run out: format("a {} b {}", 1) gives a 1 b {}, and
        // format("{}", 1, 2) gives 1.
        while (arg < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
            sb.append(fmt, from, at).append(args[arg++]);
            from = at + 2;
        }
        sb.append(fmt.substring(from));
        return sb.toString();
    }
}
