/*
 * Each public action calls UserApi or UploadApi with a ViewCallback subclass and passes the result
 * to the MineView, but only while stopped is false. Errors reach the view's onResult through
 * ViewCallback, unless an override adds steps first, as uploadLogo does. Changing the avatar takes
 * two calls in order: uploadLogo, which hands the stored url to onLogoUploaded, then saveLogo with
 * that url, which updates the server profile and the locally saved user.
 */
package cn.cyvetia.presenter.user;

import cn.cyvetia.api.UploadApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;

import com.google.gson.Gson;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The "Me" tab's presenter: the signed-in user's profile, the daily check-in and the avatar, which is
 * uploaded to storage first and then saved to the profile as its logo_url.
 */
public class MinePresenter {

    /**
     * Held for the presenter's whole life; every callback checks stopped before calling it.
     */
    private MineView view = null;
    /**
     * Set while the view is stopped; results that arrive then do not touch the view.
     */
    private volatile boolean stopped = false;

    public MinePresenter(MineView view) {
        this.view = view;
    }

    /**
     * Called by the view as it stops and starts; volatile, so a callback on another thread reads
     * the latest value.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isLogin() {
        return UserApi.getInstance().isLoggedIn();
    }

    /**
     * Reads the locally stored user, so one must be present; loadUserInfo uses this id to fetch
     * the profile.
     */
    public String getUserId() {
        return UserApi.getInstance().getUser().getId();
    }

    public void loadUserInfo() {
        // Asks for the listed comma-separated fields of the signed-in user and parses the whole
        // body into a UserEntity.
        UserApi.getUserInfo(true, getUserId(),
                "id,logo_url,v,nickname,show1,follows,followeds,level,coin,username,password",
                new ViewCallback<UserEntity>() {
                    @Override
                    public UserEntity parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String response) {
                        return new Gson().fromJson(response, UserEntity.class);
                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, UserEntity user) {
                        // A result arriving while stopped is dropped, not kept for later.
                        if (!stopped) {
                            view.bindUser(user);
                        }
                    }
                });
    }

    /**
     * The server answers the points the check-in earned, as a JSON string.
     */
    public void checkIn() {
        UserApi.sign(new ViewCallback<String>() {
            @Override
            public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String response) {
                // A body of "10" with its JSON quotes becomes the plain string 10 that showPoint
                // gets.
                return new Gson().fromJson(response, String.class);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String point) {
                if (!stopped) {
                    view.showPoint(point);
                }
            }
        });
    }

    /**
     * Asks for an upload token (its whole body is the token), then puts the file with it; the view
     * gets the url that storage answers.
     */
    public void uploadLogo(String fileName, final String filePath) {
        UploadApi.uploadImageToken("user", "user", fileName, "logo", new ViewCallback<String>() {
            @Override
            public void onStart() {
                // Progress is shown before the token request, so it spans both the token and the
                // file upload.
                if (!stopped) {
                    view.showUploadProgress();
                }
            }

            @Override
            public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String response) {
                return response;
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String token) {
                // The file upload starts only once the token arrives; its completion and progress
                // handlers are not ViewCallbacks, so they check stopped themselves.
                UploadApi.getUploadManager().put(filePath, null, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (!stopped) {
                            view.hideUploadProgress();
                            // Success needs an OK status and a JSON body; optString yields an
                            // empty string, not null, when the body has no url. A failed put
                            // reaches only onLogoUploaded with false and null, never onResult.
                            boolean ok = info.isOK() && response != null;
                            view.onLogoUploaded(ok, ok ? response.optString("url") : null);
                        }
                    }
                }, new UploadOptions(null, null, false, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        // percent runs from 0 to 1.
                        if (!stopped) {
                            // For example, 0.437 becomes 43, as the cast truncates.
                            view.setUploadProgress((int) (100 * percent));
                        }
                    }
                }, null));
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                // Hides the progress onStart showed, then lets ViewCallback report the error.
                if (!stopped) {
                    view.hideUploadProgress();
                }
                super.onError(statusCode, headers, response);
            }
        });
    }

    /**
     * Saves the uploaded logo to the profile, and to the stored user once the server accepts it.
     */
    public void saveLogo(final String logoUrl) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("logo_url", logoUrl);
        UserApi.updateUser(params, new ViewCallback<String>() {
            @Override
            public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String response) {
                // The body is not needed, so onSuccess gets null.
                return null;
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                // The local copy changes only after the server accepts, and even while stopped, so
                // the stored user keeps step with the server.
                UserEntity user = UserApi.getInstance().getUser();
                user.setLogo_url(logoUrl);
                UserApi.getInstance().saveUser(user);
                if (!stopped) {
                    view.showLogo(logoUrl);
                }
            }
        });
    }

    /**
     * Hands request errors to the view's ResultHandler.
     */
    private abstract class ViewCallback<T> implements JsonRequestCallback<T> {
        /**
         * Empty defaults, so each subclass overrides parseResponse, onSuccess and only what else
         * it needs.
         */
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String response) {
        }

        @Override
        public void onError(int statusCode, Map<String, List<String>> headers, String response) {
            // Errors arriving while stopped are dropped.
            if (!stopped) {
                view.onResult(statusCode, headers, response);
            }
        }
    }

    /**
     * As a ResultHandler the view also takes each request error that ViewCallback passes on.
     */
    public interface MineView extends ResultHandler {

        void bindUser(UserEntity user);

        void showUploadProgress();

        void hideUploadProgress();

        void setUploadProgress(int progress);

        /**
         * filename receives the storage url, or null when the upload failed.
         */
        void onLogoUploaded(boolean success, String filename);

        void showLogo(String filename);

        void showPoint(String point);
    }
}
