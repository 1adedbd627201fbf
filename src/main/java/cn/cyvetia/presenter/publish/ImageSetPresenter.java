/*
 * Lists image sets page by page through ImageSetApi, filtered by scope and ownerId, and deletes
 * single sets or changes their power, reporting each outcome to the view. refresh and loadMore
 * share loadImageSets, whose callback merges each page into the owned imageSets list and advances
 * the page counter that later loadMore calls read. scope, ownerId and power are set by the caller
 * and read when each request is built, so they must be set before refresh or updatePower is
 * called. Error responses from every request go to the view's onResult. Removal and power changes
 * leave imageSets untouched and only notify the view through onImageSetRemoved and onPowerUpdated.
 */
package cn.cyvetia.presenter.publish;

import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageSetPresenter {

    private ImageSetView view = null;
    /**
     * Next page to request, starting at 1. A successful refresh resets it, and it advances only
     * after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Sent with every list request; a page holding exactly this many sets makes the view show that
     * more may follow.
     */
    private int pageSize = 10;
    /**
     * Owned list returned by getImageSets; handleImageSets clears and appends to it in place,
     * never replacing the reference.
     */
    private List<ImageSetEntity> imageSets = null;
    /**
     * Read when a list request is built, so a change affects only later requests, not one already
     * in flight.
     */
    private int scope = 0;
    /**
     * Passed with scope to the list request; it may stay null if setOwnerId is never called.
     */
    private String ownerId = null;
    /**
     * Read by updatePower at call time and sent as the new power for the chosen set.
     */
    private int power = 0;

    public ImageSetPresenter(ImageSetView view) {
        this.view = view;
        this.imageSets = new ArrayList<>();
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

    public String getOwnerId() {
        return ownerId;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getPower() {
        return power;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter the presenter's data.
     */
    public List<ImageSetEntity> getImageSets() {
        return imageSets;
    }

    /**
     * Asks for page 1; the list is replaced only if that request succeeds.
     */
    public void refresh() {
        loadImageSets(true);
    }

    /**
     * Uses the stored page, which is still 1 if no list response has been handled yet.
     */
    public void loadMore() {
        loadImageSets(false);
    }

    private void loadImageSets(final boolean isRefresh) {
        // The page sent is 1 on refresh and the stored page otherwise; the other arguments come
        // from the fields as they stand at this moment.
        ImageSetApi.listImageSets(scope, ownerId, 1, isRefresh ? 1 : page, pageSize, new JsonRequestCallback<List<ImageSetEntity>>() {

            @Override
            public void onStart() {

            }

            @Override
            public List<ImageSetEntity> parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // Gson reads the body as a JSON array of image set entities, using the TypeToken
                // to keep the generic list type.
                List<ImageSetEntity> imageSets = new Gson().fromJson(response, new TypeToken<List<ImageSetEntity>>() {
                }.getType());
                return imageSets;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // The isRefresh flag captured when the request was made decides which failure hook
                // the view receives.
                if (isRefresh) {
                    view.onRefreshFailed();
                } else {
                    view.onLoadMoreFailed();
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, List<ImageSetEntity> imageSets) {
                handleImageSets(statusCode, headers, imageSets);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            // With pageSize 10, a refresh returning 10 sets clears the list, resets page to 1,
            // appends, shows has-more and leaves page at 2. A following loadMore asks for page 2
            // and, if it returns 3 sets, appends them, shows no-more data and sets page to 3.
            private void handleImageSets(int statusCode, Map<String, List<String>> headers, List<ImageSetEntity> imageSets) {
                if (imageSets.size() != 0) {
                    if (isRefresh) {
                        // Old sets are cleared only once new data has arrived, so a refresh that
                        // ends in onError keeps them.
                        ImageSetPresenter.this.imageSets.clear();
                        page = 1;
                    }

                    ImageSetPresenter.this.imageSets.addAll(imageSets);
                    view.notifyDataChanged();

                    if (imageSets.size() == pageSize) {
                        view.showHasMore();

                    } else {
                        view.showNoMoreData();
                    }

                    // Advances after any non-empty page, even a short one.
                    page += 1;

                } else {
                    // An empty refresh empties the list and resets paging. An empty loadMore only
                    // reports that there is no more data.
                    if (isRefresh) {
                        ImageSetPresenter.this.imageSets.clear();
                        page = 1;
                        view.notifyDataChanged();

                    } else {
                        view.showNoMoreData();
                    }
                }
            }
        });
    }

    /**
     * Deletes the set by id; on success the view gets back the same entity object it passed in.
     */
    public void removeImageSet(final ImageSetEntity imageSet) {
        ImageSetApi.deleteImageSet(imageSet.getId(), new JsonRequestCallback<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // The body is not needed by handleRemoved, so nothing is parsed.
                return null;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {

            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                handleRemoved(statusCode, headers, response);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            private void handleRemoved(int statusCode, Map<String, List<String>> headers, String response) {
                view.onImageSetRemoved(imageSet);
            }
        });
    }

    public void updatePower(final ImageSetEntity imageSet) {
        // Copied into a final local before the request, so the value sent stays fixed even if
        // setPower runs before the response.
        final int sentPower = power;
        ImageSetApi.changeImageSetPower(imageSet.getId(), sentPower, new JsonRequestCallback<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                return null;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {

            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                handleUpdated(statusCode, headers, response);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            private void handleUpdated(int statusCode, Map<String, List<String>> headers, String response) {
                // The value reported is the power captured when the request was sent.
                view.onPowerUpdated(imageSet, sentPower);
            }
        });
    }

    /**
     * The view implements removal and power results, paging state and the two failure hooks, plus
     * ResultHandler's onResult, which receives error responses.
     */
    public interface ImageSetView extends ResultHandler {

        void onImageSetRemoved(ImageSetEntity imageSet);

        void onPowerUpdated(ImageSetEntity imageSet, int power);

        void onRefreshFailed();

        void onLoadMoreFailed();

        void showNoMoreData();

        void showHasMore();

        void notifyDataChanged();
    }
}
