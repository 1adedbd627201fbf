package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.util.HttpClient;

import com.mivolia.base.util.DateUtils;
import com.mivolia.base.util.FileUtils;

import okhttp3.Call;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志汇报
 */
public class LogReporter {
    /**
     * 写入日志
     * @param message 日志内容
     * @return 是否写入成功
     */
    public static boolean writeLog(String message) {
        // The name is "<time>.<millis>.log". parseLogName needs the time part to contain no dot.
        // The millis keep two logs with the same formatted time apart.
        String fileName = DateUtils.formatNowUtcDefault() + "." + System.currentTimeMillis() + "." + "log";
        return FileUtils.writeString(StoragePaths.getLogDir() + "/" + fileName, message);
    }

    /**
     * 从日志文件名中取出时间部分
     * @param fileName 日志文件名
     * @return 时间部分，文件名不符合时为null
     */
    public static String parseLogName(String fileName) {
        String dateStr = null;
        if (fileName != null) {
            // A limit of 3 splits "a.b.log" into a, b and log. "a.b.c.log" leaves "c.log" as the
            // third piece, so that name is rejected. The extension check ignores case.
            String[] parts = fileName.split("\\.", 3);
            if (parts.length == 3 && parts[2].equalsIgnoreCase("log")) {
                dateStr = parts[0];
            }
        }
        return dateStr;
    }

    /**
     * 上传日志
     * @param time 时间（UTC）
     * @param message 内容
     * @param callback 回调
     */
    public static <T> Call uploadLog(String time, String message, JsonRequestCallback<T> callback){
        Map<String, String> query = new HashMap<>();
        query.put("time", time);
        query.put("message", message);
        // This returns the okhttp Call instead of the long id used by the other API calls.
        return HttpClient.getInstance().postCallApi("log", query, null, callback);
    }

}
