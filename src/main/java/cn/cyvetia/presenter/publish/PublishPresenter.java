/*
 * Gathers tags, image file entries, scope and owner id for a new image set, checks the description
 * and file count, and sends everything with ImageSetApi.createImageSet. submit reads power and
 * description from the view and joins the tag ids into a comma-separated string. It then
 * serializes the files as JSON, leaving out the leading placeholder entry. Validation failures,
 * loading, success and failure reach the view through PublishView, and error responses go to
 * onResult.
 */
package cn.cyvetia.presenter.publish;

import android.text.TextUtils;

import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.entities.UtagEntity;
import cn.cyvetia.net.JsonRequestCallback;

import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishPresenter {

    private PublishView view = null;
    /**
     * Owned list; setTags replaces its contents without replacing the reference.
     */
    private List<UtagEntity> tags = null;
    private List<FileEntity> files = null;
    private int scope = 0;
    private String ownerId = null;

    public PublishPresenter(PublishView view) {
        this.view = view;
        tags = new ArrayList<>();
        files = new ArrayList<>();
        // The first entry is a placeholder and is never submitted
        files.add(new FileEntity());
    }

    public List<UtagEntity> getTags() {
        return tags;
    }

    public void setTags(List<UtagEntity> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    public List<FileEntity> getFiles() {
        return files;
    }

    /**
     * Replaces every entry, index 0 included, and submit always drops index 0, so the list passed
     * in must start with a placeholder or a real file is lost.
     */
    public void setFiles(List<FileEntity> files) {
        this.files.clear();
        this.files.addAll(files);
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return scope;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Clears the shared CacheManager instance, not only data held by this presenter.
     */
    public void clearCache() {
        CacheManager.getInstance().clear();
    }

    public void submit() {
        int power = view.getPower();

        // For tags with ids 4 and 9 the loop builds ",4,9", and substring(1) removes the leading
        // comma to give "4,9"; with no tags the string stays empty.
        String tagIds = "";
        if (tags.size() != 0) {
            for (int i = 0; i < tags.size(); i++) {
                tagIds += ("," + tags.get(i).getId());
            }

            tagIds = tagIds.substring(1);

        } else {
            tagIds = "";
        }

        String desc1 = view.getDesc1();
        // A null or empty description passes. A non-empty one that
        // ValidationUtils.isWithinMaxLength rejects for the 72 limit stops the submit.
        if (!TextUtils.isEmpty(desc1) && !ValidationUtils.isWithinMaxLength(desc1, 72)) {
            view.showDescInvalid();
            return;

        } else if (files.size() == 1) {
            view.showNoFiles();
            return;
        }

        // Works on a copy, so removing the placeholder leaves the presenter's own list intact.
        List<FileEntity> files = new ArrayList<>(this.files);
        files.remove(0);
        String imagesJson = new Gson().toJson(files);

        ImageSetApi.createImageSet(scope, ownerId, tagIds, power, desc1, imagesJson, new JsonRequestCallback<String>() {

            @Override
            public void onStart() {
                view.showLoading();
            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // The body is read as a JSON string value, but handleSuccess does not use it.
                return new Gson().fromJson(response, String.class);
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                view.onSubmitFailed();
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                handleSuccess(statusCode, headers, response);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            private void handleSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                view.onSubmitSuccess();
            }
        });
    }

    public interface PublishView extends ResultHandler {

        int getPower();

        String getDesc1();

        void showNoFiles();

        void showDescInvalid();

        void showLoading();

        void onSubmitSuccess();

        void onSubmitFailed();
    }
}
