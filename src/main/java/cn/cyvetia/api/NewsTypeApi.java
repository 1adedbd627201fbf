/*
 * Fetches the list of news types through getApiRefresh, forcing a refresh when useCache is false.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

public class NewsTypeApi {
    //查询资讯类型列表
    public static <T> long listNewsTypes(boolean useCache, JsonRequestCallback<T> responseCallback){
        return HttpClient.getInstance().getApiRefresh(!useCache, "news_types", null, null, responseCallback);
    }
}
