/*
 * Help-centre helpers. loadHelpTypes and getHelps build page, rows and type_id parameters into
 * HttpClient list requests, and return HttpClient's task id. getHelpItemHtml builds a mobile page
 * address locally and makes no request.
 */
package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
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
        // The first argument is !useCache, so passing useCache=false forces a refresh; getHelps
        // below passes its refresh flag straight through instead.
        return HttpClient.getInstance().getApiRefresh(!useCache, "help_types", requestParams, null, responseCallback);
    }

    /**
     * 问题列表
     *
     * @param refresh 是否需要强制刷新
     * @param type_id 类型
     * @param page 页码
     * @param rows 行数
     * @param callBack 回调
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static <T> long getHelps(boolean refresh, String type_id, int page, int rows, JsonRequestCallback<T> callBack) {

        Map<String, String> query = new HashMap<>();
        // type_id is put as given, so a null type_id goes into the map as a null value.
        query.put("type_id", type_id);
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        return client.getApiRefresh(refresh, "helps", query, null, callBack);
    }

    /**
     * 获取帮助HTML
     *
     * @param id 帮助ID
     * @return 帮助地址
     */
    public static String getHelpItemHtml(String id) {

        String html = ApiUrls.buildMobileUrl("help_item_html");
        // Without a template for help_item_html the method returns an empty string rather than
        // null, so callers always get a String.
        if (html == null) {
            return "";
        } else {
            // The template is filled with the help id by String.format, and the result is the
            // address to show.
            html = String.format(html, id);
        }
        return html;
    }
}
