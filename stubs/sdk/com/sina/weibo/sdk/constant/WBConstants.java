/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.constant.WBConstants (the SDK jar is not
 * available). The result codes of a share.
 */
package com.sina.weibo.sdk.constant;

public class WBConstants {

    public interface ErrorCode {
        int ERR_OK = 0;
        int ERR_CANCEL = 1;
        int ERR_FAIL = 2;
    }
}
