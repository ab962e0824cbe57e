/*
 * Serves as the base for screens that sign in through WeChat or Weibo and pass the result to a
 * subclass. Unless AppInfo.isFrame() is true, onCreate builds a Weibo single sign-on handler and
 * registers the activity as WXHandler's callback. auth() starts a flow. A Weibo reply comes back
 * through onActivityResult, the SsoHandler and AuthListener, and a WeChat code comes back through
 * onGetWeChatCode. Subclasses see only eventGetWeChatCode and eventGetWeiboToken.
 */
package cn.lanvorio.androidapp.social;

import android.content.Intent;
import android.os.Bundle;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.BaseActivity;
import cn.lanvorio.androidapp.helper.AccessTokenKeeper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.mobile.wxapi.WXHandler;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public abstract class SocialAuthActivity extends BaseActivity implements WXHandler.WXCallback {

    private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
    private AuthListener mAuthListener = new AuthListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppInfo.isFrame()) {
            initializeSocialComponent();
        }
    }


    /**
     * Sets the Weibo app key, redirect URL and requested scopes, and stores this activity in a
     * static WXHandler field that onDestroy clears again.
     */
    private void initializeSocialComponent() {
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        WXHandler.setCallback(this);
    }


    /**
     * The WeChat request only starts the flow; the code arrives later through onGetWeChatCode.
     * Without an installed app that supports the API, a toast is shown instead.
     */
    protected void auth(SocialType type) {
        if (type == SocialType.WECHAT) {
            if (WXHandler.mWXApi.isWXAppInstalled() && WXHandler.mWXApi.isWXAppSupportAPI()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                WXHandler.mWXApi.sendReq(req);
            } else {
                ToastHelper.toast(this, R.string.activity_login_wx_uninstalled);
            }
        } else if (type == SocialType.WEIBO) {
            mSsoHandler.authorize(mAuthListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // mSsoHandler stays null when onCreate skipped setup, so other results still pass through.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onGetWeChatCode(String code) {
        eventGetWeChatCode(code);
    }

    protected abstract void eventGetWeChatCode(String code);

    protected abstract void eventGetWeiboToken(String accessToken);


    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // The token is stored whatever its validity, and only a valid one reaches
            // eventGetWeiboToken. After that, WeiboManager.logout revokes and clears the stored
            // copy, so the subclass keeps just the string.
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            AccessTokenKeeper.writeAccessToken(SocialAuthActivity.this, accessToken);
            String accessTokenStr = accessToken.getToken();
            if (accessToken.isSessionValid()) {
                eventGetWeiboToken(accessTokenStr);
                WeiboManager.logout(SocialAuthActivity.this);
            }
        }

        @Override
        public void onCancel() { }

        @Override
        public void onWeiboException(WeiboException e) {
            ToastHelper.toast(SocialAuthActivity.this, R.string.activity_login_weibo_auth_error);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so WXHandler does not hold on to a destroyed activity; one
        // that a newer screen registered since stays.
        if (WXHandler.mCallback == this) {
            WXHandler.mCallback = null;
        }
    }

}
