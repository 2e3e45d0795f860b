// Stand-in for the WeChat SDK (not served by any registry): the API that WXAPIFactory.createWXAPI
// gives; it answers as on a phone without WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
