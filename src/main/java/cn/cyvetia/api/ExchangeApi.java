/*
 * Two coin-exchange requests. getExchangeInfo reads the exchange info through getApiRefresh with
 * refresh turned off. exchangeCoin sends the coin count as a string through putApi; each returns
 * HttpClient's task id.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class ExchangeApi {
    // 兑换信息
    public static <T> long getExchangeInfo(JsonRequestCallback<T> responseCallback){
        return HttpClient.getInstance().getApiRefresh(false, "exchange_info", null, null, responseCallback);
    }

    // 兑换
    public static <T> long exchangeCoin(int coinNum, JsonRequestCallback<T> responseCallback){
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("coin", String.valueOf(coinNum));
        return HttpClient.getInstance().putApi("exchange", requestParams, null, responseCallback);
    }
}
