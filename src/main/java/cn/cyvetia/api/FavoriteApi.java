package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 收藏相关API
 */
public class FavoriteApi {

    /**
     * 获取我的收藏列表
     *
     * @param favoriteType 收藏类型
     * @param page         页码
     * @param rows         行数
     * @param callBack     回调处理器
     * @param <T>          数据类型参数
     * @return 唯一任务ID
     */
    public static<T> long getFavorites(int favoriteType, int page, int rows, JsonRequestCallback<T> callBack) {
        Map<String, String> query = new HashMap<>();
        query.put("favorite_type", String.valueOf(favoriteType));
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        // The type is sent as a string in the query, with paging.
        return client.getApi("favorites", query, null, callBack);
    }

    /**
     * 删除收藏记录
     *
     * @param favoriteId 收藏ID
     * @param callBack   回调处理器
     * @param <T>        数据类型参数
     * @return 唯一任务ID
     */
    public static <T> long deleteFavorite(String favoriteId, JsonRequestCallback<T> callBack) {

        // -1 when "delete_favorite" cannot be built.
        long res = -1L;

        String url = ApiUrls.buildApiUrl("delete_favorite");
        if (null == url) {
            return res;
        }
        // favoriteId fills the single placeholder in the template.
        url = String.format(url, favoriteId);
        HttpClient client = HttpClient.getInstance();
        return client.putJson(url, null, null, callBack);
    }

    /**
     * 切换收藏状态
     *
     * @param targetId 目标记录ID
     * @param favoriteType 收藏类型
     * @param callBack 回调
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static<T> long switchFavorite(String targetId, int favoriteType, JsonRequestCallback<T> callBack) {

        Map<String, String> form = new HashMap<>();
        // The same call toggles, so repeating it reverses the previous state.
        form.put("favorite_type", String.valueOf(favoriteType));
        form.put("target_id", targetId);

        HttpClient client = HttpClient.getInstance();
        return client.putApi("switch_favorite", form, null, callBack);
    }

}
