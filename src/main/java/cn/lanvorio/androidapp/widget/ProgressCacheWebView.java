/*
 * A WebView that lays a thin progress bar over its content and sets up JavaScript, DOM storage,
 * database and app-cache storage in one directory. Every constructor chains to the three-argument
 * one, which runs initialize once. initialize adds the bar and installs a chrome client. Each
 * higher progress report from that client starts a ProgressBarAnimation, which moves the bar from
 * its current value to the new one frame by frame and hides and resets it at 100. onScrollChanged
 * moves the bar to the scroll offset so it stays at the top of the visible area.
 */
package cn.lanvorio.androidapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.DimenHelper;
import cn.lanvorio.androidapp.helper.NetworkHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import java.io.File;

public class ProgressCacheWebView extends WebView {

    private static final String TAG = ProgressCacheWebView.class.getSimpleName();

    private ProgressBar mProgressbar;
    /**
     * The animation now running, if any. It is cancelled and replaced on each progress increase,
     * so at most one animation writes the bar at a time.
     */
    private ProgressBarAnimation mProgressBarAnimation;

    public ProgressCacheWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public ProgressCacheWebView(Context context) {
        this(context, null);
    }

    public ProgressCacheWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize() {
        // add progress bar
        mProgressbar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Full width, 4 dp high, at content position (0, 0). onScrollChanged casts these params to
        // AbsoluteLayout.LayoutParams and moves them, so they must stay of that type.
        mProgressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DimenHelper.dp2px(getContext(), 4.0F), 0, 0));
        mProgressbar.setProgressDrawable(getResources().getDrawable(R.drawable.webview_progress));
        // Hidden until the first progress increase shows it.
        mProgressbar.setVisibility(GONE);
        addView(mProgressbar);
        // enable JavaScript
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // disable built-in zoom controls
        getSettings().setBuiltInZoomControls(false);
        // support plugins
        getSettings().setPluginState(WebSettings.PluginState.ON);
        // optimize rendering
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The cache mode below is chosen once, when the view is built, so a later change in
        // connectivity does not switch it.
        getSettings().setEnableSmoothTransition(true);
        // web cache
        if (NetworkHelper.isNetworkAvailable(getContext())) {
            // use cached resources while they are not expired, otherwise load from network
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // use cached resources even if expired, otherwise load from network
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // support localStorage
        getSettings().setDomStorageEnabled(true);
        // support Database API
        getSettings().setDatabaseEnabled(true);
        // enable application caches API, and set cached path and cached size
        getSettings().setAppCacheMaxSize(1024 * 1024 * 1024);
        // allow file access of WebView
        getSettings().setAllowFileAccess(true);
        // The database path and the app-cache path share this one directory, <filesDir>/web-cache.
        String cacheDirPath = getContext().getFilesDir().getAbsolutePath() + File.separator + "web-cache";
        WeLog.d(TAG, "cacheDirPath =" + cacheDirPath);
        // set the path of HTML5 Database API
        getSettings().setDatabasePath(cacheDirPath);
        // set the path of application caches
        getSettings().setAppCachePath(cacheDirPath);
        // enable application caches
        getSettings().setAppCacheEnabled(true);

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // When a page outgrows the app cache, the quota is raised to twice what it needs.
                // For example, 10 MB required gives a 20 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WeLog.d(TAG, newProgress + " +++");
                if (mProgressBarAnimation != null) {
                    // Cancelling first means the new animation starts from wherever the old one
                    // left the bar, not from the old animation's target.
                    mProgressBarAnimation.cancel();
                }
                // Only increases are animated. A report at or below the bar's current value, such
                // as 10 while the bar shows 60, is ignored until progress passes the bar.
                if (newProgress > mProgressbar.getProgress()) {
                    if (mProgressbar.getVisibility() == GONE) {
                        mProgressbar.setVisibility(VISIBLE);
                    }
                    mProgressBarAnimation = new ProgressBarAnimation(newProgress);
                    mProgressBarAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    // About 6 ms per point of progress. Going from 20 to 70 takes 50 * 600 / 100 =
                    // 300 ms, and a full 0 to 100 takes 600 ms.
                    mProgressBarAnimation.setDuration((int) ((newProgress - mProgressbar.getProgress()) * 600 / 100.0f));
                    // The animation is run on the WebView itself, but applyTransformation leaves
                    // the Transformation untouched. The view therefore does not move, and the
                    // animation only acts as a per-frame callback that sets the bar's progress.
                    startAnimation(mProgressBarAnimation);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // sync progress bar with WebView
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mProgressbar.getLayoutParams();
        // The bar's position is in content coordinates, so pinning it to the scroll offset keeps
        // it at the top-left of what is on screen.
        lp.x = l;
        lp.y = t;
        mProgressbar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Moves the bar from its progress when the animation is created to a target value, following
     * the interpolator's curve.
     */
    class ProgressBarAnimation extends Animation {

        private int mStartProgress;
        private int mEndProgress;

        public ProgressBarAnimation(int newProgress) {
            mEndProgress = newProgress;
            // Read at construction, which in onProgressChanged comes right after the previous
            // animation was cancelled.
            mStartProgress = mProgressbar.getProgress();
            WeLog.d(TAG, "ProgressBarAnimation");
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            WeLog.d(TAG, "applyTransformation");
            // For example, a start of 20, an end of 70 and an interpolatedTime of 0.5 give 20 + 50
            // * 0.5 = 45.
            int progress = (int) (mStartProgress + (mEndProgress - mStartProgress) * interpolatedTime);
            mProgressbar.setProgress(progress);
            // At 100 the bar is hidden and reset to 0. This lets the next page's first report
            // exceed 0, which shows the bar and animates it again.
            if (progress == 100) {
                mProgressbar.setVisibility(GONE);
                mProgressbar.setProgress(0);
            }
        }

    }
}
