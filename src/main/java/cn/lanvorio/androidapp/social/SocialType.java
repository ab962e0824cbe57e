/*
 * The two sign-in services that SocialAuthActivity.auth can start.
 */
package cn.lanvorio.androidapp.social;

public enum SocialType {

    WECHAT, WEIBO
}
