package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论API
 */
public class CommentApi {

    /**
     * 上传评论
     *
     * @param type     评论内容类型
     * @param target   目标ID
     * @param dest     目标用户ID
     * @param parent   parentId
     * @param content  评论内容
     * @param callBack 回调处理器
     * @param <T>      数据类型参数
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    private static <T> long sendComment(String type, String target, String dest, String parent, String content, JsonRequestCallback<T> callBack) {
        // Null arguments are put into the map as they are; how they are encoded is up to
        // HttpClient.
        Map<String, String> form = new HashMap<>();
        form.put("target_type", type);
        form.put("target_id", target);
        form.put("dest_id", dest);
        form.put("parent_id", parent);
        form.put("comment", content);

        HttpClient client = HttpClient.getInstance();
        return client.putApi("post_comment", form, null, callBack);
    }

    /**
     * 发送评论
     *
     * @param type     目标类型
     * @param target   目标ID
     * @param dest     目标用户ID
     * @param parent   父节点ID
     * @param content  评论内容
     * @param callBack 回调处理器
     * @param <T>      数据类型参数
     * @return 唯一任务ID
     */
    public static <T> long postComment(String type, String target, String dest, String parent, String content, JsonRequestCallback<T> callBack) {
        // Public entry point that delegates to the private sender unchanged.
        return sendComment(type, target, dest, parent, content, callBack);
    }

    /**
     * 获取评论列表
     *
     * @param type     目标类型
     * @param target   目标ID
     * @param page     页码
     * @param rows     行数
     * @param callBack 回调处理器
     * @param <T>      数据类型参数
     * @return 唯一任务ID
     */
    public static <T> long getComments(String type, String target, int page, int rows, JsonRequestCallback<T> callBack) {
        // Top-level comments are requested with comment_id "0".
        return fetchComments(type, target, "0", page, rows, callBack);
    }

    /**
     * 获取评论列表
     *
     * @param type     目标类型
     * @param target   目标ID
     * @param cmt_id   当前评论ID
     * @param page     页码
     * @param rows     行数
     * @param callBack 回调处理器
     * @param <T>      数据类型参数
     * @return 唯一任务ID
     */
    private static <T> long fetchComments(String type, String target, String cmt_id, int page, int rows, JsonRequestCallback<T> callBack) {
        Map<String, String> query = new HashMap<>();
        query.put("target_type", type);
        query.put("target_id", target);
        query.put("comment_id", cmt_id);
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        // getApi takes no refresh flag, so this call has none.
        return client.getApi("get_comments", query, null, callBack);
    }

    /**
     * 切换点赞
     *
     * @param cmtId    评论ID
     * @param callBack 回调处理器
     * @param <T>      数据类型参数
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static <T> long praiseComment(String cmtId, JsonRequestCallback<T> callBack) {

        Map<String, String> form = new HashMap<>();
        form.put("comment_id", cmtId);

        HttpClient client = HttpClient.getInstance();
        // Likes toggle through putApi, like the other writes.
        return client.putApi("praise_comment", form, null, callBack);
    }

    /**
     * 举报评论
     *
     * @param cmtId    评论ID
     * @param report   举报类型
     * @param callBack 回调处理器
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static <T> long reportComment(String cmtId, String report, JsonRequestCallback<T> callBack) {

        Map<String, String> form = new HashMap<>();
        form.put("comment_id", cmtId);
        form.put("report_type", report);

        HttpClient client = HttpClient.getInstance();
        return client.putApi("report_comment", form, null, callBack);
    }

    /**
     * 获取我评论的列表
     *
     * @param type     评论内容类型
     * @param page     页码
     * @param rows     行数
     * @param callBack 回调处理器
     * @return 唯一任务ID
     */
    public static <T> long getMyComments(int type, int page, int rows, JsonRequestCallback<T> callBack) {

        Map<String, String> query = new HashMap<>();
        // The numeric type is converted to a string here, while other calls take it as a String.
        query.put("target_type", String.valueOf(type));
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        return client.getApi("my_comments", query, null, callBack);
    }
}
