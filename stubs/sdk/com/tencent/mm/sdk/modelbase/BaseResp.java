// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk, not served under this package by any registry):
// WeChat's answer to a request, 0 for done.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public int errCode;
}
