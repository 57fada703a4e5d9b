// Stand-in for the WeChat SDK's BaseReq (WeChat payment, a billing service, not served): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
