package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户相关接口2
 */
public class UserApi2 {

    /**
     * 获取粉丝群
     * @param refresh 是否刷新
     * @param create_type 创建的类型
     * @param id 继续使用的id标记
     * @param page 第几页
     * @param rows 一页多少
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long getFans (boolean refresh, int create_type, String id, int page, int rows, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("create_type", String.valueOf(create_type));
        // The continuation id is sent as-is alongside page and rows.
        query.put("id", id);
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));
        return HttpClient.getInstance().getApiRefresh(refresh, "fans", query, null, callback);
    }

    public static String getProtocolHtml() {
        // The method never returns null. A missing "protocol_html" entry gives "".
        String url = ApiUrls.buildMobileUrl("protocol_html");
        if (url == null) {
            return "";
        }
        return url;
    }

    /**
     * 发送短信验证码
     * @param phone 电话号码
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long sendSmsCode(String phone, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("phone", phone);
        // Refresh is always true here, so each call asks for a fresh send instead of a cached
        // reply.
        return HttpClient.getInstance().getApiRefresh(true,"smscode", query, null, callback);
    }

}
