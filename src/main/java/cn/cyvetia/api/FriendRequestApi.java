/*
 * Static helpers that put friend-application fields into string form parameters and pass them to
 * HttpClient, returning HttpClient's long result. Replies go to the given JsonRequestCallback.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 好友相关接口
 */

public class FriendRequestApi {
    /**
     * Page and row counts are sent as decimal strings to the "friend_applys" endpoint through
     * getApiRefresh, with its boolean argument set to true.
     */
    public static <T> long getFriendApplies(int page, int rows, JsonRequestCallback<T> callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(page));
        params.put("rows", String.valueOf(rows));
        return HttpClient.getInstance().getApiRefresh(true, "friend_applys", params, null, callback);
    }

    public static <T> long applyForFriend(int applyType, String relatedId, String applyDesc, JsonRequestCallback<T> callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("apply_type", String.valueOf(applyType));
        params.put("target_id", relatedId);
        params.put("apply_desc", applyDesc);
        return HttpClient.getInstance().postApi("apply_friend", params, null, callback);
    }

    /**
     * Posts to the same "apply_friend" endpoint as applyForFriend with the same fields, plus
     * group_id.
     */
    public static <T> long applyForFriendInGroup(int applyType, String relatedId, String groupId, String applyDesc, JsonRequestCallback<T> callback) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("apply_type", String.valueOf(applyType));
        params.put("target_id", relatedId);
        params.put("group_id", groupId);
        params.put("apply_desc", applyDesc);
        return HttpClient.getInstance().postApi("apply_friend", params, null, callback);
    }
}
