/*
 * Provides one lazily built upload manager for the storage SDK, plus requests for upload tokens.
 * getUploadManager builds the manager on its first call from a chunked-upload configuration with a
 * FileRecorder on the breakpoint directory and the zone from uploadZone. Later calls reuse that
 * instance. requestUploadToken sends six string fields to upload_token, and the three wrappers fix
 * access to "public" and filetype to image, audio or file.
 */
package cn.cyvetia.api;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class UploadApi {
    private static UploadManager uploadManager = null;
    public static UploadManager getUploadManager() {
        // The manager is built only while the field is null and then reused. Settings changed
        // later, such as the upload property, don't affect an existing manager.
        if (uploadManager == null){
            Configuration qnConfig;
            try {
                // Chunks are 256 * 1024 = 262144 bytes and the put threshold is 512 * 1024 =
                // 524288 bytes. If any step of building throws, the manager is created with a null
                // configuration.
                qnConfig = new Configuration.Builder().chunkSize(256 * 1024).putThreshhold(512 * 1024).
                        connectTimeout(10).responseTimeout(30).recorder(new FileRecorder(StoragePaths.getBreakpointDir())).
                        zone(uploadZone()).build();
            } catch (Exception exc) {
                qnConfig = null;
            }
            uploadManager = new UploadManager(qnConfig);
        }
        return uploadManager;
    }

    /**
     * The upload host that the ph.upload.url system property names (the stand-in), else the SDK's zone0.
     */
    private static Zone uploadZone() {
        String url = System.getProperty("ph.upload.url");
        // When the property is set, the same address is used for both ServiceAddress arguments of
        // the Zone.
        return url == null ? Zone.zone0 : new Zone(new ServiceAddress(url), new ServiceAddress(url));
    }

    //上传
    public static <T> long requestUploadToken(String createType, String module, String access, String filename,
                                              String filetype, String category,
                                              JsonRequestCallback<T> responseCallback) {
        // Each argument is put unchanged, so a null goes into the map as a null value.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("create_type", createType);
        requestParams.put("module", module);
        requestParams.put("access", access);
        requestParams.put("filename", filename);
        requestParams.put("filetype", filetype);
        requestParams.put("category", category);

        return HttpClient.getInstance().getApi("upload_token", requestParams,
                null, responseCallback);
    }

    public static <T> long uploadImageToken(String createType, String module, String filename,
                                            String category, JsonRequestCallback<T> responseCallback){
        // The wrappers differ only in filetype: "image" here, "audio" and "file" below, all with
        // access "public".
        return requestUploadToken(createType, module, "public",
                filename, "image", category, responseCallback);
    }

    public static <T> long uploadAudioToken(String createType, String module, String filename,
                                            String category, JsonRequestCallback<T> responseCallback){
        return requestUploadToken(createType, module, "public",
                filename, "audio", category, responseCallback);
    }

    public static <T> long uploadFileToken(String createType, String module, String filename,
                                           String category, JsonRequestCallback<T> responseCallback) {
        return requestUploadToken(createType, module, "public",
                filename, "file", category, responseCallback);
    }
}
