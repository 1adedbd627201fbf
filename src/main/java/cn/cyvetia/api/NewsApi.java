/*
 * News requests and links. listNews pages the list by sort and type through getApiRefresh.
 * getNewsItem fetches one item from a path template together with a data-expires header.
 * getNewsHtml only builds the mobile page address.
 */
package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class NewsApi {

    //查询资讯列表
    public static <T> long listNews(boolean useCache, String sortType, String typeId, int page,
                                    int rows, JsonRequestCallback<T> responseCallback) {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("sort", sortType);
        requestParams.put("type_id", typeId);
        requestParams.put("page", String.valueOf(page));
        requestParams.put("rows", String.valueOf(rows));
        // useCache is inverted into the refresh flag, so false forces a fresh fetch.
        return HttpClient.getInstance().getApiRefresh(!useCache, "newss", requestParams, null, responseCallback);
    }

    //查询资讯详情
    public static <T> long getNewsItem(String newsId, JsonRequestCallback<T> responseCallback) {
        // With no news_item entry, -1 is returned and nothing is sent. Otherwise the id fills
        // commonBaseUrl plus getP, and getE goes out as data-expires.
        ApiInfoEntity apiItem = ApiUrls.findApiInfo("news_item");
        if (apiItem == null)
            return -1;

        String apiPath = ApiUrls.commonBaseUrl() + apiItem.getP();
        apiPath = String.format(apiPath, newsId);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("data-expires", String.valueOf(apiItem.getE()));
        // getRequest takes no query map, because the id already sits in the path.
        return HttpClient.getInstance().getRequest(apiPath, extraHeaders,
                responseCallback);
    }

    //返回资讯Html页面链接
    public static String getNewsHtml(String newsId){
        String apiPath = ApiUrls.buildMobileUrl("news_html");
        // A missing news_html template yields an empty string, never null.
        if (apiPath == null)
            return "";
        return String.format(apiPath, newsId);
    }
}
