/*
 * One shared instance, created on the first getInstance call, owns a LogConfig that callers fill
 * in before logging. log sends each line to logcat and then to writeLog. writeLog builds the file
 * name from the current date on every call, so each day's lines go to a new file. It appends to
 * that file, writing the head text only when the file did not exist yet.
 */
package eldano.sinde.baselibrary.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to files named logFileName_head + yyyyMMdd + logFileName_foot + ".log" under
 * logDir; a new file starts with logContentHead. Nothing is written while logDir is not set.
 */
public class LogManager {

    public static String logTag = "LogManager";
    private static LogManager instance;
    private final LogConfig config = new LogConfig();

    public static synchronized LogManager getInstance() {
        if (instance == null)
            instance = new LogManager();
        return instance;
    }

    public LogConfig getConfig() {
        return config;
    }

    /**
     * A log line "[yyyyMMddHHmmss][cls][method][extra]\n".
     */
    public String format(String cls, String method, String extra) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // one instance is not shared between threads; Locale.US keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return "[" + time + "][" + cls + "][" + method + "][" + extra + "]\n";
    }

    /**
     * Logs to logcat and to the log file.
     */
    public void log(String msg) {
        Log.i(logTag, msg);
        writeLog(msg);
    }

    /**
     * Synchronized so that writes from several threads do not interleave within a file.
     */
    public synchronized void writeLog(String content) {
        String dir = config.get(LogConfig.Config.logDir);
        if (dir == null)
            return;
        File folder = new File(dir);
        // A directory that cannot be created ends the write without any message.
        if (!folder.isDirectory() && !folder.mkdirs())
            return;
        String name = nonNull(config.get(LogConfig.Config.logFileName_head))
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
                + nonNull(config.get(LogConfig.Config.logFileName_foot)) + ".log";
        File file = new File(folder, name);
        // Checked before the FileWriter opens, because opening in append mode creates the file and
        // the head would then never be written.
        boolean isNew = !file.exists();
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            if (isNew)
                writer.write(nonNull(config.get(LogConfig.Config.logContentHead)));
            writer.write(content);
        } catch (IOException e) {
            Log.e(logTag, "writeLog", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
