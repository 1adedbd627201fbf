package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 群相关接口
 */
public class GroupApi {

    /**
     * 获取常用的群
     * @param refresh 是否刷新
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long getUserGroups(boolean refresh, JsonRequestCallback<T> callback) {
        // The endpoint is resolved by key inside HttpClient, so no -1 check happens here.
        return HttpClient.getInstance().getApiRefresh(refresh,"user_groups", null, null, callback);
    }

    /**
     * 搜索群
     * @param keywords 关键字
     * @param page 第几页
     * @param rows 一页多少
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long searchGroups(String keywords, int page, int rows, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        // The keywords go under the "search" key, not "keywords".
        query.put("search", keywords);
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));
        return HttpClient.getInstance().getApi("groups", query, null, callback);
    }

    /**
     * 创建群
     * @param nickname 群名称
     * @param show 名片
     * @param desc 描述
     * @param address 地址
     * @param logo_url logo
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long createGroup(String nickname, String show, String desc, String address, String logo_url, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("nickname", nickname);
        // The server keys are show1 and desc1, not show and desc. Renaming these keys changes what
        // the server receives.
        query.put("show1", show);
        query.put("desc1", desc);
        query.put("address", address);
        query.put("logo_url", logo_url);
        return HttpClient.getInstance().postApi("create_group", query, null, callback);
    }

    /**
     * 我的群
     * @param refresh 是否刷新
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long getMyGroups(boolean refresh, JsonRequestCallback<T> callback) {
        return HttpClient.getInstance().getApiRefresh(refresh,"my_groups", null, null, callback);
    }

    /**
     * 获取群信息
     * @param refresh 是否刷新
     * @param groupId 群id
     * @param fields 需要的字段名
     * @param callback 回调
     * @return 请求结果，-1：失败
     */
    public static <T> long getGroupInfo(boolean refresh, String groupId, String fields, JsonRequestCallback<T> callback) {
        // This follows the same steps as the group friend list: -1 when the entry is missing, and
        // the group id is formatted into the path.
        ApiInfoEntity info = ApiUrls.findApiInfo("group_info");
        if (info == null) {
            return -1;
        }
        String url = ApiUrls.commonBaseUrl() + info.getP();
        url = String.format(url, groupId);
        Map<String, String> query = new HashMap<>();
        // The fields value is passed through unchanged as the single query parameter.
        query.put("fields", fields);
        Map<String, String> header = new HashMap<>();
        // The entry's cache lifetime is always sent, and data-refresh is added only on a forced
        // refresh.
        header.put("data-expires", String.valueOf(info.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }
        return HttpClient.getInstance().getWithQuery(url, query, header, callback);
    }

    /**
     * 更新群
     * @param groupId 群id
     * @param body 主体
     * @param callback 回调
     * @return 请求结果，-1：失败
     */
    public static <T> long updateGroup(String groupId, Map<String, String> body, JsonRequestCallback<T> callback) {
        // A missing "update_group" entry returns -1. Otherwise the group id fills the template and
        // the caller's map is posted as the body.
        String url = ApiUrls.buildApiUrl("update_group");
        if (url == null) {
            return -1;
        }
        url = String.format(url, groupId);
        return HttpClient.getInstance().putJson(url, body, null, callback);
    }
}
