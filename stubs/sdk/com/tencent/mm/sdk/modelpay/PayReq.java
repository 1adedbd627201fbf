// Stand-in for the WeChat SDK's PayReq (com.tencent.mm.sdk, not served under this package by any registry):
// the fields of a WeChat Pay order.
package com.tencent.mm.sdk.modelpay;

public class PayReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;
}
