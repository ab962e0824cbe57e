/*
 * Stand-in for the WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPIEventHandler (the SDK
 * jar is not available). Receives what IWXAPI.handleIntent reads from an intent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq baseReq);

    void onResp(BaseResp baseResp);
}
