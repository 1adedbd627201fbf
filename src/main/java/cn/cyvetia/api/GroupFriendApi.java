package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 群友
 */
public class GroupFriendApi {
    /**
     * 获取当前群友
     * @param refresh 是否刷新
     * @param id 群号码
     * @param page 第几页
     * @param rows 一页几个
     * @param callback 回调
     * @return 请求结果，-1：失败
     */
    public static <T> long getGroupFriends(boolean refresh, String id, int page, int rows, JsonRequestCallback<T> callback) {
        // The path template and the cache lifetime both come from the "group_friends" entry. A
        // missing entry returns -1 and sends nothing.
        ApiInfoEntity info = ApiUrls.findApiInfo("group_friends");
        if (info == null) {
            return -1;
        }
        String url = ApiUrls.commonBaseUrl() + info.getP();
        // The entry path is a format template, and the group number is put into it before the page
        // and rows query is added.
        url = String.format(url, id);
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));
        Map<String, String> header = new HashMap<>();
        // The data-expires header carries the entry's cache lifetime. data-refresh is added only
        // when refresh is true and is left out otherwise.
        header.put("data-expires", String.valueOf(info.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }
        return HttpClient.getInstance().getWithQuery(url, query, header, callback);
    }

    /**
     * 添加群友
     * @param id 添加对象的id
     * @param apply_id 申请人的id
     * @param groupId 群号码
     * @param callback 回调
     * @return 请求结果，-1：失败
     */
    public static <T> long addGroupFriend(String id, String apply_id, String groupId, JsonRequestCallback<T> callback) {
        // A null URL means the "add_group_friend" entry is missing, so the method returns -1
        // without a request.
        String url = ApiUrls.buildApiUrl("add_group_friend");
        if (url == null) {
            return -1;
        }
        url = String.format(url, groupId);
        Map<String, String> query = new HashMap<>();
        query.put("id", id);
        query.put("apply_id", apply_id);
        // The group number goes only in the URL, while both user ids are passed in the map given
        // to postJson.
        return HttpClient.getInstance().postJson(url, query, null, callback);
    }

    /**
     * 删除群友关系
     * @param id 群友的id
     * @param callback 回调
     * @return 请求结果，-1：失败
     */
    public static <T> long deleteGroupFriend(String id, JsonRequestCallback<T> callback) {
        String url = ApiUrls.buildApiUrl("delete_group_friend");
        if (url == null) {
            return -1;
        }
        // The friend id fills the URL template, and the PUT carries no body map.
        url = String.format(url, id);
        return HttpClient.getInstance().putJson(url, null, null, callback);
    }

}
