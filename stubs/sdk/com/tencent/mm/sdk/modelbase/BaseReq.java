// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk, not served under this package by any registry):
// a request WeChat sends to the app. The stand-in sends none.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
