/*
 * Downloads every distinct acupoint video of a Project into the shared "acupoint-video-cache" and
 * reports combined progress to an IDownloadListener. doInBackground first sizes the job: cached
 * videos count as already done, and each missing one is probed for its length. It then downloads
 * the missing ones one by one into temporary cache entries, which resume from their current size
 * and are renamed to the final entry when complete. Success goes to onSuccess, cancellation to
 * onCancel, and a lost network or I/O error to onError.
 */
package cn.lanvorio.androidapp.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.helper.NetworkHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MultiVideoDownloadAsyncTask extends AsyncTask<Void, Integer, Void>{

    public static final String TAG = MultiVideoDownloadAsyncTask.class.getSimpleName();

    private Context mContext;
    private Project mProject;
    private boolean mHasError;
    private WehealCache mCache;
    private IDownloadListener mListener;

    public MultiVideoDownloadAsyncTask(Context context, Project project, IDownloadListener listener) {
        mContext = context;
        mProject = project;
        mListener = listener;
        mCache = WehealCache.get(context, "acupoint-video-cache");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (NetworkHelper.isNetworkAvailable(mContext)) {
            try {
                int contentLength = 0;
                int currentLength = 0;

                // Duplicates collapse in the HashSet, so a video shared by several acupoints is
                // sized and fetched once.
                HashSet<String> urlSet = getUrls();
                List<String> newUrlList = new ArrayList<>();

                Iterator<String> it = urlSet.iterator();
                while (it.hasNext()) {
                    String urlStr = it.next();
                    // A hit means the video is fully cached: its bytes count toward both totals,
                    // so the progress starts partly full.
                    File file = mCache.file(urlStr, ".mp4");
                    if (file != null) {
                        currentLength += file.length();
                        contentLength += file.length();
                    }else {
                        URL url = new URL(urlStr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(AppConfig.Client.CONNECT_TIMEOUT);
                        // Asking for an unencoded body makes the reported length match the bytes
                        // later written to disk.
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.connect();

                        newUrlList.add(urlStr);
                        // Each probe only reads the header length and disconnects; the video
                        // itself is fetched in the second loop.
                        contentLength += conn.getContentLength();
                        conn.disconnect();
                    }
                }

                if( mListener != null ) {
                    // This call runs on the background thread, unlike the progress and result
                    // callbacks, which AsyncTask delivers on the main thread.
                    mListener.onGetContentLength(this, contentLength);
                }

                for (String urlStr : newUrlList) {
                    // The download goes under the URL plus "temp", so a partial file stays apart
                    // from the finished entry that the first loop checks.
                    File file = mCache.fileNotNull(urlStr + "temp", ".mp4");
                    long starSize = 0;
                    if (file.exists()) {
                        // Resuming counts the bytes already on disk. For example, a 300,000-byte
                        // temp file sends "bytes=300000-", and a 206 reply appends from that
                        // offset with currentLength already including them.
                        starSize = file.length();
                        currentLength += starSize;
                    }

                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout(AppConfig.Client.CONNECT_TIMEOUT);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setRequestProperty("RANGE", "bytes=" + starSize + "-");
                    conn.connect();
                    // A server that ignores the Range header sends the whole file, which is then
                    // written from the start.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        currentLength -= starSize;
                        starSize = 0;
                    }

                    // Without a known length (-1) the body is read to its end.
                    if (conn.getContentLength() != 0) {
                        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                        randomAccessFile.seek(starSize);  // open file and seek

                        InputStream is = conn.getInputStream();

                        byte[] bs = new byte[1024];
                        int len = 0;
                        int readCount = 0;
                        while ((len = is.read(bs)) != -1) {
                            if (isCancelled()) {
                                break;
                            } else {
                                currentLength += len;
                            }

                            randomAccessFile.write(bs, 0, len);
                            // Progress goes out every 1000 reads, at most every 1,024,000 bytes,
                            // carrying the overall total and done counts for the whole project.
                            if (++readCount % 1000 == 0) {
                                publishProgress(contentLength, currentLength);
                            }
                        }

                        conn.disconnect();
                        // A cancelled download keeps its temp name, so the next run resumes it
                        // instead of starting over.
                        if (!isCancelled()) {
                            file.renameTo(mCache.fileNotNull(urlStr, ".mp4"));
                        }

                        try {
                            if (randomAccessFile != null) {
                                randomAccessFile.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Cancel checks stop the task between videos as well as inside the read loop.
                    if (isCancelled() ) {
                        return null;
                    }
                }
            } catch (IOException e) {
                mHasError = true;
                if (mListener != null) {
                    mListener.onError(this);
                }
                e.printStackTrace();
            }
        }else {
            mHasError = true;
            if (mListener != null) {
                mListener.onError(this);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mListener != null && !isCancelled() && !mHasError) {
            mListener.onSuccess(this);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null && values.length > 0) {
            mListener.onProgressUpdate(this, values[0], values[1]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mListener != null) {
            mListener.onCancel(this);
        }
    }

    /**
     * True from execute() until onPostExecute or onCancelled has finished.
     */
    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    public long getProjectID() {
        return mProject.getProject_id();
    }

    public String getProjectName() {
        return mProject.getProject_name();
    }

    /**
     * Gathers each acupoint's video URL across all periods of the project, skipping periods that
     * have no acupoint list.
     */
    private HashSet<String> getUrls() {
        HashSet<String> urlSet = new HashSet<>();
        List<ProjectPeriod> periodList = mProject.getProject_detail();
        if (periodList != null && periodList.size() > 0) {
            for (ProjectPeriod period : periodList) {
                List<Acupoint> acupointList = period.getAcupoint();
                if (acupointList != null && acupointList.size() > 0) {
                    for (Acupoint acupoint : acupointList) {
                        urlSet.add(acupoint.getAcupoint_video());
                    }
                }
            }
        }

        return urlSet;
    }

    public interface IDownloadListener {
        void onGetContentLength(MultiVideoDownloadAsyncTask task, int length);
        void onProgressUpdate(MultiVideoDownloadAsyncTask task, int total, int currentLength);
        void onSuccess(MultiVideoDownloadAsyncTask task);
        void onCancel(MultiVideoDownloadAsyncTask task);
        void onError(MultiVideoDownloadAsyncTask task);
    }
}
