/*
 * Asks the "notifys" endpoint for one page of notifications through the shared HTTP client,
 * sending page and rows as strings and forwarding refresh unchanged.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知相关
 */
public class NotifyApi {

    /**
     * 获取通知列表
     * @param refresh 是否刷新
     * @return 请求结果
     */
    public static <T> long getNotifys(boolean refresh, int page, int rows, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));
        return HttpClient.getInstance().getApiRefresh(refresh,"notifys", query, null, callback);
    }

}
