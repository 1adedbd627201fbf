// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, not served under this package by any
// registry), a billing service: the API it makes stands in for a WeChat app that can pay (it reports itself
// installed, at the pay-capable API level 0x22000001), but sendReq hands the order to no one and returns
// false, so a payment is never made: the order stays unpaid, as if the user cancelled it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public void unregisterApp() {
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0x22000001;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }

            @Override
            public void detach() {
            }
        };
    }
}
