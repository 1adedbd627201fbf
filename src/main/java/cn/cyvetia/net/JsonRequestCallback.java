package cn.cyvetia.net;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Http请求回调接口-Json数据
 */
public interface JsonRequestCallback<T> {
    /**
     * 请求成功后解析数据的方式
     *
     * @param success    响应是否成功（HTTP 2xx），即 response.isSuccessful()
     * @param jsonString 服务的响应数据
     * @return 解析结果的对象
     */
    T parseResponse(boolean success, int code, Map<String, List<String>> headers, String jsonString) throws JSONException;

    /**
     * Ajax请求开始处理前调用
     */
    void onStart();

    /**
     * 请求成功的回调方法
     *
     * @param statusCode  http响应代码
     * @param headers         响应报文头部数据
     * @param data              响应报文体数据解析后的对象
     */
    void onSuccess(int statusCode, Map<String, List<String>> headers, T data) throws JSONException;

    /**
     * 请求处理完成调用, 不管请求是否成功处理
     *
     * @param isSuccess  请求处理成功完成, 无异常发生
     * @param statusCode      http响应代码
     * @param headers         响应报文头部数据
     * @param responseBody  响应报文体数据
     */
    void onComplete(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String responseBody);

    /**
     * 请求遇到错误的回调方法
     * @param statusCode      http响应代码
     * @param headers         响应报文头部数据
     * @param errorMessage   错误描述信息
     */
    void onError(int statusCode, Map<String, List<String>> headers, String errorMessage);
}
