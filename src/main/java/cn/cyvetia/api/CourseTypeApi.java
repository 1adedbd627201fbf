package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

/**
 * 课程类型API
 */
public class CourseTypeApi {

    /**
     * 获取课程分类
     * @param refresh 是否需要强制刷新
     * @param callBack 回调
     * @return 唯一任务ID
     */
    @SuppressWarnings("unchecked")
    public static<T> long getCourseTypes(boolean refresh, JsonRequestCallback<T> callBack) {
        HttpClient client = HttpClient.getInstance();
        // No query parameters, only the refresh flag and the key.
        return client.getApiRefresh(refresh, "course_types", null, null, callBack);
    }
}
