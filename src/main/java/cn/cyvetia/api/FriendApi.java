package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 好友
 */
public class FriendApi {

    /**
     * 获取常用的朋友
     * @param page 第几页
     * @param rows 一页多少
     * @param refresh 是否刷新
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long getUserFriends(boolean refresh, int page, int rows, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));
        // Paging values are sent as strings, and refresh is forwarded to decide between cached and
        // fresh data.
        return HttpClient.getInstance().getApiRefresh(refresh,"user_friends", query, null, callback);
    }

    /**
     * 添加朋友
     * @param id 朋友的id
     * @param apply_id 申请人的id
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long addFriend(String id, String apply_id, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("id", id);
        query.put("apply_id", apply_id);
        // The endpoint is looked up by key inside postApi. Unlike the group version, both ids are
        // sent with no id in the URL.
        return HttpClient.getInstance().postApi("add_friend", query, null, callback);
    }

    /**
     * 删除朋友关系
     * @param id 朋友的id
     * @param callback 回调
     * @return 请求结果
     */
    public static <T> long deleteFriend(String id, JsonRequestCallback<T> callback) {
        Map<String, String> query = new HashMap<>();
        query.put("id", id);
        // The friend id is sent in the PUT body map, while group friend deletion puts the id in the
        // URL.
        return HttpClient.getInstance().putApi("delete_friend", query, null, callback);
    }

}
