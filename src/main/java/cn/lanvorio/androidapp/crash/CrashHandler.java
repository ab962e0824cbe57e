package cn.lanvorio.androidapp.crash;

import android.os.Environment;
import android.util.Log;

import cn.lanvorio.androidapp.AppInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records an uncaught exception in the log and in a file under the app's files dir
 * (/data/data/&lt;package&gt;/files/crash, the package from AppInfo, which CommonApp fills before
 * init runs), then hands the exception on to the handler that was there before.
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
        Log.e(TAG, report);
        File dir = new File(Environment.getDataDirectory(), "data/" + AppInfo.PACKAGE_NAME + "/files/crash");
        FileWriter fileWriter = null;
        try {
            dir.mkdirs();
            fileWriter = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
            fileWriter.write(report);
        } catch (IOException e) {
            Log.e(TAG, "crash file not written: " + e.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
