package cn.cyvetia.net;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Http请求回调接口-原始数据流
 */
public interface RawRequestCallback {
    /**
     * 请求成功后解析数据的方式
     *
     * @param success   响应是否成功（HTTP 2xx），即 response.isSuccessful()
     * @param code      http响应代码
     * @param headers   响应头部数据
     * @param stream    响应体数据流
     */
    String parseStream(boolean success, int code, Map<String, List<String>> headers,
                       InputStream stream);

    /**
     * Ajax请求开始处理前调用
     */
    void onStart();

    /**
     * 请求成功的回调方法
     *
     * @param statusCode http响应代码
     * @param headers    响应头部数据
     * @param data       响应体数据
     */
    void onSuccess(int statusCode, Map<String, List<String>> headers, String data);

    /**
     * 请求遇到错误的回调方法
     *
     * @param statusCode http响应代码
     * @param headers    响应头部数据
     * @param data       响应体数据
     */
    void onError(int statusCode, Map<String, List<String>> headers, String data);

    /**
     * 请求处理完成调用, 不管请求是否成功处理
     *
     * @param isSuccess  请求处理成功完成, 无异常发生
     * @param statusCode http响应代码
     * @param headers    响应头部数据
     * @param data       响应体数据
     */
    void onComplete(boolean isSuccess, int statusCode, Map<String, List<String>> headers,
                    String data);
}
