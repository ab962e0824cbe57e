/*
 * Shows one Knowledge article, received as a Serializable intent extra, in a ProgressCacheWebView
 * under a custom bar that replaces the support action bar. Requests whose URLs end in certain
 * stylesheet or script names are answered from raw resources, and .jpg requests are served from
 * the ImageLoader disk cache when a cached file exists. Any other request goes through the default
 * WebViewClient handling. A load error hides the web view; the retry button shows it again, blanks
 * the body and reloads the article URL. Sharing opens ShareActivity with the same Knowledge,
 * except when isFrame() is true, in which case the share icon is hidden.
 */
package cn.lanvorio.androidapp.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.helper.DimenHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.widget.ProgressCacheWebView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class KnowledgeDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String KNOWLEDGE_KEY = "KNOWLEDGE_KEY";
    private static final String TAG = KnowledgeDetailActivity.class.getSimpleName();
    private RelativeLayout mActionbar;
    private Button mRetryBtn;
    private ImageView mBack;
    private ImageView mShare;
    private ProgressCacheWebView mWebView;
    private Knowledge mKnowledge;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() == null || TextHelper.isEmpty(KNOWLEDGE_KEY)){
            finish();
        }else {
            super.initActivity(R.string.title_activity_knowledge_detail, true, R.layout.activity_knowledge_detail);
            // The layout supplies its own bar with back and share icons, so the support action bar
            // is hidden.
            getSupportActionBar().hide();
            initialize();
        }
    }

    private void initialize(){
        // initView must run first because it assigns mWebView through initWebView, which loadUrl
        // below needs.
        initView();
        mKnowledge = (Knowledge)getIntent().getSerializableExtra(KNOWLEDGE_KEY);
        mWebView.loadUrl(mKnowledge.getHealth_article_url());
    }

    private void initView(){
        mActionbar = (RelativeLayout)findViewById(R.id.activity_knowledge_detail_actionbar);
        mRetryBtn = (Button)findViewById(R.id.activity_question_detail_reload_btn);
        mRetryBtn.setOnClickListener(this);
        // On KitKat and later the custom bar gets a top margin equal to the status bar height. A
        // 19dp fallback is used unless the platform's status_bar_height dimension resolves to a
        // positive resource id, in which case its pixel size replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The cast assumes the bar's parent is a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mActionbar.getLayoutParams();
            int statusBarHeight = (int)DimenHelper.dp2px(this, 19f);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            params.setMargins(0,statusBarHeight,0,0);
            mActionbar.setLayoutParams(params);
        }
        mBack = (ImageView)findViewById(R.id.activity_knowledge_detail_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mShare = (ImageView)findViewById(R.id.activity_knowledge_detail_share);
        if(AppInfo.isFrame()){
            mShare.setVisibility(View.GONE);
        }else {
            mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(KnowledgeDetailActivity.this, ShareActivity.class);
                    // The same key is reused, so ShareActivity gets the article under
                    // KNOWLEDGE_KEY.
                    intent.putExtra(KNOWLEDGE_KEY, mKnowledge);
                    startActivity(intent);
                }
            });
        }
        initWebView();
    }

    private void initWebView(){
        mWebView = (ProgressCacheWebView)findViewById(R.id.activity_knowledge_detail_wv);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hiding the view and clearing it keeps a half-loaded or error page from showing;
                // the retry button later makes it visible again.
                mWebView.setVisibility(View.GONE);
                view.stopLoading();
                view.clearView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WeLog.d(TAG, "Web view get resource " + url);
                InputStream is = null;
                try {
                    if(url.endsWith("style.css")) {
                        is = getResources().openRawResource(R.raw.style);
                        return new WebResourceResponse("text/css", "utf-8", is);
                    }else if(url.endsWith("reset.css")){
                        is = getResources().openRawResource(R.raw.reset);
                        return new WebResourceResponse("text/css", "utf-8", is);
                    }else if(url.endsWith(".jpg")) {
                        // The cache is looked up by the full URL. When there is no file, the
                        // request falls through to the default handling at the end of the method.
                        File file = ImageLoader.getInstance().getDiskCache().get(url);
                        if(file != null && file.exists()) {
                            WeLog.d(TAG, file.getAbsolutePath());
                            is = new FileInputStream(file);
                            return new WebResourceResponse("image/jpg", "utf-8", is);
                        }
                    }else if(url.endsWith("mobile_init.js")){
                        is = getResources().openRawResource(R.raw.mobile_init);
                        return new WebResourceResponse("text/javascript", "utf-8", is);
                    }else if(url.endsWith("jweixin-1.0.0.js")){
                        is = getResources().openRawResource(R.raw.jweixin_1_0_0);
                        return new WebResourceResponse("text/javascript", "utf-8", is);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return super.shouldInterceptRequest(view, url);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.activity_question_detail_reload_btn:
                // The error handler hid the view, so it is shown again before reloading.
                mWebView.setVisibility(View.VISIBLE);
                // The current body is emptied first, so the old or error content is not visible
                // while the article reloads.
                mWebView.loadUrl("javascript:document.getElementsByTagName('body')[0].innerHTML=''");
                mWebView.loadUrl(mKnowledge.getHealth_article_url());
                break;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Loading is stopped and the view cleared once the activity is destroyed.
        mWebView.stopLoading();
        mWebView.clearView();
    }
}
