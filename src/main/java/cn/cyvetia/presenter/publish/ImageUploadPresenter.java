/*
 * Uploads one local image in two steps: it first asks UploadApi for an upload token for the owner
 * type derived from scope, then passes the file path and that token to the Qiniu upload manager.
 * Qiniu's progress, cancellation and completion handlers bridge the transfer back to the view.
 * When the transfer completes, the local file path is passed to FileUtils.deleteFile. The
 * cancelled flag is written by the caller through setCancelled and read by the upload's
 * cancellation signal. Index and imageUrl are only stored and returned for callers; the upload
 * does not read them.
 */
package cn.cyvetia.presenter.publish;

import cn.cyvetia.api.UploadApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.net.JsonRequestCallback;

import com.mivolia.base.util.FileUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ImageUploadPresenter {

    private ImageUploadView view = null;
    /**
     * Picks the owner type for the token request. Only 2 and 3 are handled; any other value makes
     * uploadImage return at once.
     */
    private int scope = 0;
    /**
     * Stays -1 until setIndex is called.
     */
    private int mIndex = -1;
    private String imageUrl = null;
    /**
     * volatile so a value written by setCancelled is seen when the cancellation signal reads it on
     * another thread.
     */
    private volatile boolean cancelled = false;

    public ImageUploadPresenter(ImageUploadView view) {
        this.view = view;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * fileName goes into the token request and filePath into the upload. For example, with scope 3
     * the token is requested for "group".
     */
    public void uploadImage(final String fileName, final String filePath) {
        String ownerType;
        if (scope == 2) {
            ownerType = "user";

        } else if (scope == 3) {
            ownerType = "group";

        } else {
            // No view hook fires on this path, so the view never shows uploading or failure for
            // it.
            return;
        }

        UploadApi.uploadImageToken(ownerType, "image_set", fileName, "common", new JsonRequestCallback<String>() {

            @Override
            public void onStart() {
                view.showUploading();
            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // The raw body is returned unchanged and later used as the Qiniu upload token.
                return response;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                view.onUploadFailed();
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                startUpload(statusCode, headers, response);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            private void startUpload(int statusCode, Map<String, List<String>> headers, String response) {
                // The key argument is null, and the token string from the first request goes into
                // Qiniu's put as its token.
                UploadApi.getUploadManager().put(filePath, null, response, new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            // The local file is passed to deleteFile before the result is checked,
                            // whether or not the transfer succeeded.
                            FileUtils.deleteFile(filePath);

                            // A null response or a missing url field throws, and the view is then
                            // told the upload did not succeed.
                            view.onUploaded(info.isOK(), response.getString("url"));

                        } catch (Exception e) {
                            // Any exception here, including one from deleteFile, reports failure
                            // with a null url.
                            view.onUploaded(false, null);
                        }
                    }

                }, new UploadOptions(null, null, false, new UpProgressHandler() {

                    @Override
                    public void progress(String key, double percent) {
                        // percent arrives as a fraction between 0 and 1; for 0.456, 100 * 0.456
                        // truncates to 45.
                        view.onProgress((int)(100 * percent));
                    }

                }, new UpCancellationSignal() {

                    @Override
                    public boolean isCancelled() {
                        // Once setCancelled(true) has been called this returns true for the
                        // upload. Nothing here resets it, so a later upload on the same presenter
                        // needs setCancelled(false) first.
                        return cancelled;
                    }
                }));
            }
        });
    }

    public interface ImageUploadView extends ResultHandler {

        void showUploading();

        void onProgress(int percent);

        void onUploadFailed();

        void onUploaded(boolean isOk, String url);
    }
}
