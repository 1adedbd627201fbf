/*
 * Callback that receives a response's status code, header map and raw body string in one call.
 */
package cn.cyvetia.callback;

import java.util.List;
import java.util.Map;

// 服务器响应结果处理器
public interface ResultHandler {
    void onResult(int statusCode, Map<String, List<String>> headers, String responseBody);
}
