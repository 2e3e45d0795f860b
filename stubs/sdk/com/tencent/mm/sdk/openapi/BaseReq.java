// Stand-in for the WeChat SDK (not served by any registry): the base of a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
