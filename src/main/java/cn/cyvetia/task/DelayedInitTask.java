/*
 * Walks the log directory once, sending each usable log through LogReporter; a file is deleted
 * only from its success callback, so one whose upload fails stays for the next run. Each callback
 * captures its loop's final File.
 */
package cn.cyvetia.task;

import cn.cyvetia.api.LogReporter;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.net.JsonRequestCallback;

import com.mivolia.base.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Start-up work that can wait: uploads the crash logs CrashReporter wrote (<root>/logs/<time>.<ms>.log)
 * and deletes each one the server accepted. Runs on a background thread; each upload is synchronous.
 */
public class DelayedInitTask implements Runnable {

    @Override
    public void run() {
        // listFiles gives null when the directory is missing or cannot be read, leaving nothing to
        // upload.
        File[] logs = new File(StoragePaths.getLogDir()).listFiles();
        if (logs == null) {
            return;
        }
        for (final File log : logs) {
            String time = LogReporter.parseLogName(log.getName());
            String message = FileUtils.readFile(log.getAbsolutePath());
            // A name LogReporter cannot parse, or a file that cannot be read, is skipped and left
            // on disk.
            if (time == null || message == null) {
                continue;
            }
            LogReporter.uploadLog(time, message, new JsonRequestCallback<Object>() {
                @Override
                public Object parseResponse(boolean fromCache, int code, Map<String, List<String>> headers, String jsonString) {
                    return null;
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, Object data) {
                    // The delete's result is not checked; a log still present is uploaded again
                    // next time.
                    log.delete();
                }

                @Override
                public void onComplete(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String responseBody) {
                }

                @Override
                public void onError(int statusCode, Map<String, List<String>> headers, String errorMessage) {
                }
            });
        }
    }
}
