/*
 * Shows a share sheet for one Question or Knowledge item taken from the intent, and sends it to
 * Weibo or to WeChat chat or Moments. onCreate builds both outgoing messages up front from the
 * item's title, share description, URL and a thumbnail bitmap, keeping them in mWeiboRequest and
 * mWXReq. onClick only picks the target and sends the prepared message. Weibo replies arrive
 * through onNewIntent, or through onCreate after re-creation, and onResponse reports the outcome
 * and closes the screen. The WeChat buttons close the screen right after sending.
 */
package cn.lanvorio.androidapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.helper.AccessTokenKeeper;
import cn.lanvorio.androidapp.helper.ShareHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.mobile.wxapi.WXHandler;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.io.File;

/**
 * 分享的统一入口
 */
public class ShareActivity extends BaseActivity implements IWeiboHandler.Response,
        View.OnClickListener {
    /**
     * Created and registered in onCreate only when AppInfo.isAndroid() is true; onNewIntent uses
     * it under the same check.
     */
    private IWeiboShareAPI mWeiboShareAPI;

    /**
     * Prepared by setSinaMessage in onCreate. It is not built when the intent carries neither a
     * question nor a knowledge item.
     */
    private SendMultiMessageToWeiboRequest mWeiboRequest;

    /**
     * onClick only changes the scene field before sending, so the same request object serves both
     * chat and Moments.
     */
    private SendMessageToWX.Req mWXReq;

    public static final String QUESTION_KEY = "QUESTION_KEY";
    public static final String KNOWLEDGE_KEY = "KNOWLEDGE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no intent the screen closes. Otherwise setup runs only when AppInfo.isAndroid() is
        // true; in any other case no layout is set and no message is prepared.
        if (getIntent() == null) {
            finish();
        } else if (AppInfo.isAndroid()) {
            setContentView(R.layout.activity_share);

            // Hiding the action bar leaves only the share panel from activity_share on screen.
            getSupportActionBar().hide();
            findViewById(R.id.activity_share_circle).setOnClickListener(this);
            findViewById(R.id.activity_share_weibo).setOnClickListener(this);
            findViewById(R.id.activity_share_weixin).setOnClickListener(this);
            findViewById(R.id.activity_share_cancel).setOnClickListener(this);

            // 创建微博分享接口实例
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
            // 注册第三方应用到微博客户端中
            mWeiboShareAPI.registerApp();

            // A non-null saved state means the activity was re-created, so its intent may carry a
            // Weibo reply, which is passed to onResponse here.
            if (savedInstanceState != null) {
                mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            }
            // A question extra takes precedence; the knowledge extra is read only when there is no
            // question.
            if (getIntent().getSerializableExtra(QUESTION_KEY) != null) {
                Question question = (Question) getIntent().getSerializableExtra(QUESTION_KEY);

                Bitmap bitmap = null;

                // The bundled logo is used when the item has no image or its image is not in
                // ImageLoader's disk cache; nothing is downloaded here. A cached file is decoded
                // with inSampleSize 4, giving a quarter of the width and height, e.g. 800x600
                // becomes 200x150.
                if (TextHelper.isEmpty(question.getQuestion_image())) {
                    bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.activity_share_logo);
                } else {
                    File headImg = ImageLoader.getInstance().getDiskCache().get(question
                            .getQuestion_image());
                    if (headImg != null && headImg.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(headImg.getAbsolutePath(), options);

                    } else {
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.activity_share_logo);
                    }
                }

                // The same title, description, bitmap and URL feed both messages, so every target
                // receives identical content.
                setSinaMessage(ShareHelper.getWebpageObj(question.getQuestion_title(),
                        question.getShare_desc(),
                        bitmap,
                        question.getQuestion_url()));

                setWXMessage(ShareHelper.getWXWebPage(question.getQuestion_title(),
                        question.getShare_desc(),
                        bitmap,
                        question.getQuestion_url()));
            } else if (getIntent().getSerializableExtra(KNOWLEDGE_KEY) != null) {
                Knowledge knowledge = (Knowledge) getIntent().getSerializableExtra(KNOWLEDGE_KEY);

                Bitmap bitmap = null;

                // Same thumbnail rule as for questions, applied to the article image.
                if (TextHelper.isEmpty(knowledge.getHealth_article_image())) {
                    bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.activity_share_logo);
                } else {
                    File headImg = ImageLoader.getInstance().getDiskCache().get(knowledge
                            .getHealth_article_image());
                    if (headImg != null && headImg.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(headImg.getAbsolutePath(), options);
                    } else {
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.activity_share_logo);
                    }
                }

                setSinaMessage(ShareHelper.getWebpageObj(knowledge.getHealth_article_title(),
                        knowledge.getShare_desc(),
                        bitmap,
                        knowledge.getHealth_article_url()));
                setWXMessage(ShareHelper.getWXWebPage(knowledge.getHealth_article_title(),
                        knowledge.getShare_desc(),
                        bitmap,
                        knowledge.getHealth_article_url()));
            }
        }
    }


    /**
     * Any touch that no child view consumes, such as a tap outside the share buttons, closes the
     * sheet.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppInfo.isAndroid()) {
            // Weibo returns the share result to this activity as a new intent, which is forwarded
            // to onResponse.
            mWeiboShareAPI.handleWeiboResponse(intent, this);
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.activity_share_weibo) {
            // AuthInfo carries the app key, redirect address and permission scopes used if Weibo
            // has to ask the user to authorize first.
            AuthInfo authInfo = new AuthInfo(ShareActivity.this,
                    "YOUR_WEIBO_APP_KEY",
                    "http://www.sina.com",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);

            // A saved token is reused; when none is stored, an empty token is passed and
            // authorization is left to sendRequest.
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            mWeiboShareAPI.sendRequest(ShareActivity.this,
                    mWeiboRequest,
                    authInfo,
                    token,
                    new WeiboAuthListener() {
                        @Override
                        public void onComplete(Bundle bundle) {
                            // The new authorization is saved through AccessTokenKeeper, so the
                            // next share reads it at the top of this branch.
                            Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                            AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else if (vId == R.id.activity_share_weixin) {
            // Sending needs both checks to pass: WeChat installed and supporting the API.
            // Otherwise a toast is shown and nothing is sent; the screen closes either way.
            if (WXHandler.mWXApi.isWXAppInstalled() &&
                    WXHandler.mWXApi.isWXAppSupportAPI()) {
                // 分享给好友
                mWXReq.scene = SendMessageToWX.Req.WXSceneSession;
                WXHandler.mWXApi.sendReq(mWXReq);
            } else {
                ToastHelper.toast(this, R.string.activity_login_wx_uninstalled);
            }
            finish();
        } else if (vId == R.id.activity_share_circle) {
            if (WXHandler.mWXApi.isWXAppInstalled() &&
                    WXHandler.mWXApi.isWXAppSupportAPI()) {
                // 分享到朋友圈
                mWXReq.scene = SendMessageToWX.Req.WXSceneTimeline;
                WXHandler.mWXApi.sendReq(mWXReq);
            } else {
                ToastHelper.toast(this, R.string.activity_login_wx_uninstalled);
            }
            finish();
        } else if (vId == R.id.activity_share_cancel) {
            finish();
        }
    }

    private void setSinaMessage(WebpageObject webpageObject) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = webpageObject;

        mWeiboRequest = new SendMultiMessageToWeiboRequest();
        // The transaction tag is built from the current time in milliseconds.
        mWeiboRequest.transaction = String.valueOf(System.currentTimeMillis());
        mWeiboRequest.multiMessage = weiboMessage;
    }

    private void setWXMessage(SendMessageToWX.Req req) {
        this.mWXReq = req;
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Success and failure each show a toast, cancel and any other code show nothing, and the
        // screen closes in every case.
        switch (baseResponse.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                ToastHelper.toast(this, R.string.activity_share_share_success);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                ToastHelper.toast(this, R.string.activity_share_share_fail);
                break;
        }
        finish();
    }
}
