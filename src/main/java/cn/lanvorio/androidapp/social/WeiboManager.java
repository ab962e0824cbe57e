/*
 * Ends a stored Weibo session: a valid saved token is revoked on the server from a new thread and
 * cleared locally at once, without waiting for the request's outcome.
 */
package cn.lanvorio.androidapp.social;

import android.content.Context;

import cn.lanvorio.androidapp.helper.AccessTokenKeeper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.WeiboParameters;

public class WeiboManager {

    public static void logout(final Context context) {
        // 登出
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
        // With no stored token, or an expired one, nothing is sent or cleared.
        if (accessToken != null && accessToken.isSessionValid()) {
            final WeiboParameters params = new WeiboParameters("YOUR_WEIBO_APP_KEY");
            params.put("access_token", accessToken.getToken());

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    new AsyncWeiboRunner(context).request("https://api.weibo.com/oauth2/revokeoauth2", params, "POST");
                }
            }.start();

            AccessTokenKeeper.clear(context);
        }
    }
}
