package cn.cyvetia.task;

import android.util.Log;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the API catalogue, a JSON object of api name to {"p": path, "e": cache seconds}, from
 * <commonBaseUrl>/apiinfos and hands it to ApiUrls. Runs on a background thread; on any failure
 * the catalogue stays unset, so the next lookup tries again.
 */
public class LoadApiInfoTask implements Runnable {
    private static final OkHttpClient client = new OkHttpClient();

    @Override
    public void run() {
        // Each lookup before the catalogue arrives queues a task; once one has loaded it, the rest have nothing to do.
        if (ApiUrls.hasApiInfos()) {
            return;
        }
        Request request = new Request.Builder().url(ApiUrls.commonBaseUrl() + "/apiinfos").build();
        try {
            Response response = client.newCall(request).execute();
            try {
                if (response.isSuccessful()) {
                    Map<String, ApiInfoEntity> apiInfos = new Gson().fromJson(response.body().string(),
                            new TypeToken<Map<String, ApiInfoEntity>>() {
                            }.getType());
                    if (apiInfos != null) {
                        ApiUrls.setApiInfos(apiInfos);
                    }
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.w("LoadApiInfoTask", "api catalogue not loaded", e);
        }
    }
}
