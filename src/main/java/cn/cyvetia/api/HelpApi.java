package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class HelpApi {

    //获取帮助分类
    public static <T> long loadHelpTypes(boolean useCache, int page, int rows, JsonRequestCallback<T> responseCallback) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("page", String.valueOf(page));
        requestParams.put("rows", String.valueOf(rows));
        // Page and rows are sent as strings; the cache flag lets a stored copy of "help_types"
        // answer first.
        return HttpClient.getInstance().getApiRefresh(!useCache, "help_types", requestParams, null, responseCallback);
    }

}
