// Stand-in for the Alipay SDK's PayTask (not served by any registry), a billing service: no payment is made.
// pay() answers every order as a payment the user cancelled (resultStatus 6001), so it stays unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={payment cancelled: no payment service in this build};result={}";
    }
}
