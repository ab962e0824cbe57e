/*
 * Stand-in for the Weibo SDK interface com.sina.weibo.sdk.api.share.IWeiboHandler (the SDK jar is
 * not available). Response receives the answer to a share.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResponse);
    }
}
