/*
 * Lists subjects page by page through SubjectApi.getMySubjects, filtered by scope and ownerId, and
 * deletes single subjects or changes their power, reporting each result to the view. refresh and
 * loadMore share loadSubjects, whose callback merges each page into the owned subjects list and
 * moves the page counter that later loadMore calls use. scope, ownerId and power are plain fields
 * read when each request is built, so they must be set before the matching call. Every request
 * sends its error responses to the view's onResult. Removal and power changes leave the list
 * unchanged and only notify the view.
 */
package cn.cyvetia.presenter.subject;

import cn.cyvetia.api.SubjectApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.net.JsonRequestCallback;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubjectListPresenter {

    private SubjectListView view = null;
    /**
     * Next page to request, starting at 1. A successful refresh resets it, and it advances only
     * after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Sent with every list request; a page of exactly this size makes the view show that more may
     * follow.
     */
    private int pageSize = 10;
    /**
     * Owned list returned by getSubjects; it is cleared and appended in place, so the reference
     * never changes.
     */
    private List<UsubjectEntity> subjects = null;
    /**
     * Read when a list request is built, so a change affects only later requests, not one already
     * in flight.
     */
    private int scope = 0;
    /**
     * Sent with scope in the list request; it stays null unless setOwnerId is called.
     */
    private String ownerId = null;
    /**
     * Read by updatePower when it is called and sent as the new power for the given subject.
     */
    private int power = 0;

    public SubjectListPresenter(SubjectListView view) {
        this.view = view;
        this.subjects = new ArrayList<>();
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
     * Returns the live list, not a copy, so a caller's edits change the presenter's data.
     */
    public List<UsubjectEntity> getSubjects() {
        return subjects;
    }

    /**
     * Asks for page 1; the list is replaced only if the request succeeds.
     */
    public void refresh() {
        loadSubjects(true);
    }

    /**
     * Uses the stored page, which is 1 until a non-empty page has been handled.
     */
    public void loadMore() {
        loadSubjects(false);
    }

    private void loadSubjects(final boolean isRefresh) {
        // The page sent is 1 on refresh and the stored page otherwise; scope and ownerId are read
        // from the fields at this moment.
        SubjectApi.getMySubjects(scope, ownerId, 1, isRefresh ? 1 : page, pageSize, new JsonRequestCallback<List<UsubjectEntity>>() {

            @Override
            public void onStart() {

            }

            @Override
            public List<UsubjectEntity> parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // Gson reads the body as a JSON array of subject entities, using the TypeToken to
                // keep the generic list type.
                List<UsubjectEntity> subjects = new Gson().fromJson(response, new TypeToken<List<UsubjectEntity>>() {
                }.getType());
                return subjects;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // The isRefresh flag captured when the request was made decides which failure hook
                // fires.
                if (isRefresh) {
                    view.onRefreshFailed();
                } else {
                    view.onLoadMoreFailed();
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, List<UsubjectEntity> subjects) {
                handleSubjects(statusCode, headers, subjects);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            // With pageSize 10 and page 2, a loadMore returning 10 subjects appends them, shows
            // has-more and sets page to 3. A refresh returning 7 clears the list, resets page to
            // 1, appends, shows no-more data and leaves page at 2.
            private void handleSubjects(int statusCode, Map<String, List<String>> headers, List<UsubjectEntity> subjects) {
                if (subjects.size() != 0) {
                    if (isRefresh) {
                        // The list is cleared only after new data arrives, so a refresh that ends
                        // in onError leaves the old subjects shown.
                        SubjectListPresenter.this.subjects.clear();
                        page = 1;
                    }

                    SubjectListPresenter.this.subjects.addAll(subjects);
                    view.notifyDataChanged();

                    if (subjects.size() == pageSize) {
                        view.showHasMore();

                    } else {
                        view.showNoMoreData();
                    }

                    // Advances after any non-empty page, short or full.
                    page += 1;

                } else {
                    // An empty refresh empties the list and resets paging. An empty loadMore only
                    // reports that there is no more data.
                    if (isRefresh) {
                        SubjectListPresenter.this.subjects.clear();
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
     * Deletes the subject by id; on success the view gets back the same entity it passed in.
     */
    public void removeSubject(final UsubjectEntity subject) {
        SubjectApi.deleteSubject(subject.getId(), new JsonRequestCallback<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // handleRemoved does not use the body, so nothing is parsed.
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
                view.onSubjectRemoved(subject);
            }
        });
    }

    public void updatePower(final UsubjectEntity subject) {
        // Copied into a final local so the value sent cannot change if setPower runs while the
        // request is pending.
        final int sentPower = power;
        SubjectApi.changeSubjectPower(subject.getId(), sentPower, new JsonRequestCallback<String>() {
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
                view.onPowerUpdated(subject, sentPower);
            }
        });
    }

    /**
     * The view implements removal and power results, paging state and the two failure hooks, plus
     * ResultHandler's onResult, which receives error responses.
     */
    public interface SubjectListView extends ResultHandler {

        void onSubjectRemoved(UsubjectEntity subject);

        void onPowerUpdated(UsubjectEntity subject, int power);

        void onRefreshFailed();

        void onLoadMoreFailed();

        void showNoMoreData();

        void showHasMore();

        void notifyDataChanged();
    }
}
