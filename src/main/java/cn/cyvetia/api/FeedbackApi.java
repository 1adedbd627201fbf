/*
 * Submits user feedback text as one "content" form field through the shared HttpClient's PUT API
 * helper, and returns the task id that helper gives back.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈相关的API
 */
public class FeedbackApi {

    /**
     * 提交用户反馈意见
     *
     * @param content  反馈内容
     * @param callBack 提交结果
     * @return 唯一任务ID
     */
    public static <T> long postFeedback(String content, JsonRequestCallback<T> callBack) {
        Map<String, String> form = new HashMap<>();
        form.put("content", content);

        HttpClient client = HttpClient.getInstance();
        return client.putApi("post_feedback", form, null, callBack);
    }
}
