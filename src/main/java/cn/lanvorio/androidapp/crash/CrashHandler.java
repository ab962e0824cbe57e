package cn.lanvorio.androidapp.crash;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.helper.WeLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception in the log and in a file in the app's storage (the folder crash
 * under java.io.tmpdir, which Android sets to the app's cache dir when the app starts), then
 * hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getSimpleName();

    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * A second call keeps the first handler found, so the chain never points back at itself.
     */
    public void init() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String report = "VERSION_NAME = " + AppInfo.VERSION_NAME + "\nMODEL = " + AppInfo.MODEL
                + "\nVERSION_RELEASE = " + AppInfo.VERSION_RELEASE + "\nTHREAD = " + thread.getName()
                + "\n" + writer.toString();
        WeLog.e(TAG, report);
        File dir = new File(System.getProperty("java.io.tmpdir"), "crash");
        FileWriter fileWriter = null;
        try {
            dir.mkdirs();
            fileWriter = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
            fileWriter.write(report);
        } catch (IOException e) {
            WeLog.e(TAG, "crash file not written: " + e.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    WeLog.e(TAG, "" + e.getMessage());
                }
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
