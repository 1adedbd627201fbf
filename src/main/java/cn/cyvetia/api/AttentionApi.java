package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 关注/订阅相关API
 */
public class AttentionApi {

    /**
     * 切换关注
     *
     * @param type     类型
     * @param target   目标ID
     * @param callBack 回调
     * @param <T>      数据类型
     * @return 唯一任务ID
     */
    public static <T> long switchAttention(int type, String target, JsonRequestCallback<T> callBack) {

        Map<String, String> form = new HashMap<>();
        // Type is sent as a decimal string; the same call toggles, so repeating it reverses the
        // previous state.
        form.put("target_type", String.valueOf(type));
        form.put("target_id", target);

        HttpClient client = HttpClient.getInstance();
        return client.putApi("switch_attention", form, null, callBack);
    }
}
