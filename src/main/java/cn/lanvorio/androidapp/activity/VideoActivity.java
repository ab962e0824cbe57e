/*
 * Plays a video from the URL in the launching intent, with the title taken as the part of the
 * title extra before its first "-". onCreate checks the extras and attaches a MediaController and
 * the player listeners. onResume plays from the saved position, and onPause saves that position
 * and stops playback, so returning to the screen continues from where it left. A progress bar
 * shows from each play() until the player is prepared or reports an error.
 */
package cn.lanvorio.androidapp.activity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.WeLog;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    public static final String VIDEO_TITLE_KEY = "VIDEO_TITLE";
    public static final String VIDEO_URL_KEY = "VIDEO_URL";

    private static final String TAG = VideoActivity.class.getSimpleName();

    // component
    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    // data
    private Uri mVideoPath;
    /**
     * Playback position in milliseconds, saved by onPause. It starts at 0, so the first play
     * begins at the start of the video.
     */
    private int mCurrentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 如果url或者title为null，退出
        if (getIntent() == null) {
            finish();
            return;
        }
        String url = getIntent().getStringExtra(VIDEO_URL_KEY);
        mVideoPath = url != null ? Uri.parse(url) : null;
        WeLog.i(TAG, "video url = " + mVideoPath);
        String title = getIntent().getStringExtra(VIDEO_TITLE_KEY);
        // Example: "Title-Part 2" becomes "Title". A title with no "-" is kept whole.
        if (title != null && title.indexOf("-") != -1)
            title = title.substring(0, title.indexOf("-"));
        // Without both a URL and a title the activity finishes before its layout is set, so
        // initView and the listener setup never run.
        if (mVideoPath == null || title == null) {
            finish();
            return;
        }
        initActivity(title, true, R.layout.activity_video);

        initView();

        MediaController mc = new MediaController(this);
        mc.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mc);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
    }

    private void initView() {
        mVideoView = (VideoView) findViewById(R.id.activity_video_vv);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_video_pb);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCurrentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        play();
    }

    private void play() {
        mProgressBar.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(mVideoPath);
        mVideoView.start();
        mVideoView.seekTo(mCurrentPosition);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        WeLog.d(TAG, "onPrepared");
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        WeLog.d(TAG, "onError");
        mProgressBar.setVisibility(View.INVISIBLE);
        // Returning false leaves the error unhandled here, so VideoView goes on with its own
        // default error handling.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        WeLog.d(TAG, "onCompletion");
    }
}
