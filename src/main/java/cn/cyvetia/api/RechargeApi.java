/*
 * Builds a recharge order from the payment type and amount, both sent as decimal strings, and
 * passes it to the shared HttpClient through putApi under the make_recharge_order entry.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class RechargeApi {

  public static <T> long createRechargeOrder(int paymentType, int amount,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("payment_type", String.valueOf(paymentType));
    data.put("amount", String.valueOf(amount));
    return HttpClient.getInstance().putApi("make_recharge_order",
        data, null, callback);
  }
}
