/*
 * Stand-in for the Weibo SDK class com.sina.weibo.sdk.exception.WeiboException (the SDK jar is
 * not available). A failure of a Weibo call.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
