/*
 * Downloads one video URL into the "acupoint-video-cache", resuming a partial temp entry when one
 * exists, and reports to a VideoDownloadListener. Instead of AsyncTask.cancel it uses stop(),
 * which sets a flag the read loop checks and reports a failed finish at once; onPostExecute then
 * stays silent. On a normal end, onPostExecute renames the temp entry to the final one and passes
 * the finished file's path.
 */
package cn.lanvorio.androidapp.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.helper.NetworkHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SingleVideoDownloadAsyncTask extends AsyncTask<Void, Integer, Void>{

    public static final String TAG = SingleVideoDownloadAsyncTask.class.getSimpleName();

    private Context mContext;
    private String mUrlStr;
    private int mContentLength;

    /**
     * These flags are volatile because stop() and isStart() are called from the caller's thread
     * while doInBackground reads and writes them.
     */
    private volatile boolean mHasError, mHasStop, mIsStart;
    private WehealCache mCache;
    private VideoDownloadListener mListener;

    public SingleVideoDownloadAsyncTask(Context context, String url, VideoDownloadListener listener) {
        mContext = context;
        mUrlStr = url;
        mListener = listener;
        mCache = WehealCache.get(context, "acupoint-video-cache");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // mIsStart is true from here until onPostExecute or stop() clears it.
        mIsStart = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (NetworkHelper.isNetworkAvailable(mContext)) {
            File file = mCache.fileNotNull(mUrlStr + "temp", ".mp4");
            int total = 0;
            if (file == null ||  TextHelper.isEmpty(mUrlStr)) {
                WeLog.d(TAG, "file null");
            } else {
                WeLog.d(TAG, "download " + mUrlStr + "  with file path: " + file.getAbsolutePath());
                InputStream input = null;
                RandomAccessFile randomAccessFile = null;

                try {
                    long starSize = 0;
                    // Bytes already in the temp entry count as done; a missing entry is created
                    // empty and the download starts at 0.
                    if (file.exists()) {
                        starSize = file.length();
                        total += starSize;
                    } else {
                        WeLog.d(TAG, " file not exist");
                        file.createNewFile();
                    }

                    URL url = new URL(mUrlStr);
                    URLConnection con = url.openConnection();
                    con.setConnectTimeout(AppConfig.Client.CONNECT_TIMEOUT);
                    // Asks only for what is missing, for example "bytes=500000-" for a
                    // 500,000-byte temp file.
                    con.setRequestProperty("RANGE", "bytes=" + starSize + "-");
                    // A server that ignores the Range header sends the whole file, which is then
                    // written from the start.
                    if (((HttpURLConnection) con).getResponseCode() == HttpURLConnection.HTTP_OK) {
                        total = 0;
                        starSize = 0;
                    }
                    // The bytes still to come plus those already on disk, or -1 if unknown.
                    mContentLength = con.getContentLength();
                    // For example, 500,000 bytes on disk and a 206 reply with length 1,500,000
                    // give mContentLength 2,000,000. That is the same scale as total, which starts
                    // at 500,000.
                    if (mContentLength > 0) {
                        mContentLength += starSize;
                    }

                    if (mListener != null) {
                        mListener.onGetContentLength(mContentLength);
                    }

                    // Nothing is read when the remainder is empty or stop() came first; without a
                    // known length the body is read to its end.
                    if (mContentLength != 0 && !mHasStop) {
                        randomAccessFile = new RandomAccessFile(file, "rw");
                        randomAccessFile.seek(starSize);
                        input = con.getInputStream();

                        byte[] bs = new byte[1024];
                        int len = 0;
                        int time = 0;
                        while ((len = input.read(bs)) != -1) {
                            randomAccessFile.write(bs, 0, len);
                            total += len;
                            time++;
                            if (time % 100 == 0) {
                                publishProgress(total);
                            }

                            // stop() takes effect only after the current read is written, so up to
                            // one more 1024-byte chunk lands in the temp file.
                            if (mHasStop) {
                                break;
                            }
                        }
                    }

                } catch (IOException e) {
                    // An error leaves the temp entry as it is; no rename happens and the listener
                    // is told the download failed.
                    mHasError = true;
                    e.printStackTrace();
                } finally {
                    try {
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else {
            // Without a network nothing is attempted and the task reports failure.
            mHasError = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mIsStart = false;
        if (!mHasStop && !mHasError) {
            File file = mCache.fileNotNull(mUrlStr + "temp", ".mp4");
            file.renameTo(mCache.fileNotNull(mUrlStr, ".mp4"));
        }

        // The path is empty when mCache.file returns null for the final entry.
        if (mListener != null && !mHasStop) {
            File file = mCache.file(mUrlStr, ".mp4");
            mListener.onFinished(!mHasStop & !mHasError, file != null ? file.getAbsolutePath() : "");
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        WeLog.d(TAG, "values = " + values[0]);
        // The count includes bytes resumed from disk and is measured against mContentLength, which
        // may be -1 when the server sent no length.
        if (mListener != null && values.length > 0) {
            mListener.onProgressUpdate(mContentLength, values[0]);
        }
    }

    public boolean isStart() {
        return mIsStart;
    }

    public String getUrl() {
        return mUrlStr;
    }

    /**
     * Can be called at any time from the caller's thread. onFinished(false, "") reaches the
     * listener right away on that thread, even before the background work begins.
     */
    public void stop() {
        mHasStop = true;
        mIsStart = false;
        if (mListener != null) {
            mListener.onFinished(false, "");
        }
    }

    public interface VideoDownloadListener {
        void onGetContentLength(int length);
        void onProgressUpdate(int total, int currentLength);
        void onFinished(boolean succeed, String path);
    }
}
