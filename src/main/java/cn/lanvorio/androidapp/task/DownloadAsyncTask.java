/*
 * Downloads one URL into a given file on AsyncTask's background thread and reports to an optional
 * IDownloadListener. The listener gets the server's content length first, then running byte counts
 * on the main thread. Last, it learns whether the task ended without cancellation or an I/O error.
 */
package cn.lanvorio.androidapp.task;

import android.os.AsyncTask;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAsyncTask extends AsyncTask<Void, Integer, Void>{

    public static final String TAG = DownloadAsyncTask.class.getSimpleName();

    private String mUrlStr;
    private File mFile;
    private int mContentLength;
    private boolean mHasError;
    private IDownloadListener mListener;

    public DownloadAsyncTask(String url, File file) {
        this(url, file, null);
    }


    public DownloadAsyncTask(String url, File file, IDownloadListener listener) {
        mUrlStr = url;
        mFile = file;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With a null file or an empty URL nothing is fetched, and since mHasError stays false the
        // listener is still told the task succeeded.
        if (mFile != null && !TextHelper.isEmpty(mUrlStr)) {
            WeLog.d(TAG, "download " + mUrlStr + "  with file path: " + mFile.getAbsolutePath());
            InputStream input = null;
            OutputStream out = null;
            try {
                URL url = new URL(mUrlStr);
                URLConnection con = url.openConnection();
                con.setConnectTimeout(AppConfig.Client.CONNECT_TIMEOUT);
                input = con.getInputStream();
                // URLConnection gives -1 when the server sends no length, and the listener
                // receives that value unchanged.
                mContentLength = con.getContentLength();
                if (mListener != null) {
                    mListener.onGetContentLength(mContentLength);
                }

                byte[] bs = new byte[1024];
                int len = 0;
                int total = 0;
                int time = 0;
                out = new FileOutputStream(mFile);
                while ( (len = input.read(bs)) != -1 ) {
                    // Cancelling stops the copy between reads and leaves the partly written file
                    // in place.
                    if (isCancelled()) {
                        break;
                    }

                    out.write(bs, 0, len);
                    total += len;
                    time++;
                    // Progress goes out once per 100 reads, so at most every 102,400 bytes. A 250
                    // KiB body read in full 1024-byte chunks yields counts of 102,400 and 204,800,
                    // then the final 256,000 from the call after the loop.
                    if (time % 100 == 0) {
                        publishProgress(total);
                    }
                }
                publishProgress(total);
            }catch (IOException e) {
                mHasError = true;
                e.printStackTrace();
            }finally {
                try {
                    // The output is closed before the input; a failure while closing is only
                    // logged and does not mark the download as failed.
                    if (out != null) {
                        out.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }else {
            WeLog.d(TAG, "file null");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null) {
            mListener.onFinished(!isCancelled() & !mHasError);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null && values.length > 0) {
            // Passes the full length alongside the count of bytes written so far; publishProgress
            // always sends exactly one value.
            mListener.onProgressUpdate(mContentLength, values[0]);
        }
    }

    public interface IDownloadListener {
        void onGetContentLength(int length);
        void onProgressUpdate(int total, int currentLength);
        void onFinished(boolean succeed);
    }
}
