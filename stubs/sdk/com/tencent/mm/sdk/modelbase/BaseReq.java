/*
 * Stand-in for the WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq (the SDK jar is not
 * available). Only what the app calls: a request with its transaction and type.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** Tags the request; the answer carries it back. */
    public String transaction;

    public abstract int getType();
}
