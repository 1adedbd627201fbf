/*
 * Pages through course entities fetched by CourseApi.getMyLearningCourses into a list the view
 * reads through getCourses. refresh and loadMore both call loadCourses, which asks for page 1 or
 * the stored page. The anonymous callback merges each parsed page into the list and tells the view
 * whether more pages may follow. The callback writes the page counter, the list and firstLoad when
 * responses arrive, so they are shared with the outer presenter. Error responses go to the view's
 * onResult, and onComplete calls the refresh or load-more failure hook chosen by the isRefresh
 * flag captured at call time.
 */
package cn.cyvetia.presenter.course;

import cn.cyvetia.api.CourseApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.callback.ResultHandler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CourseListPresenter {

    private CourseListView view = null;
    /**
     * Next page to request, starting at 1. A successful refresh resets it, and it advances only
     * after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Sent with every request; a page of exactly this size is taken to mean more may follow.
     */
    private int pageSize = 10;
    /**
     * Owned list that is cleared and appended in place, so the view always sees the current
     * contents through the same reference.
     */
    private List<UcourseEntity> courses = null;
    /**
     * Stays true until the first response is handled, and is checked when a refresh begins.
     */
    private boolean firstLoad = true;

    public CourseListPresenter(CourseListView view) {
        this.view = view;
        this.courses = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller change the presenter's data.
     */
    public List<UcourseEntity> getCourses() {
        return courses;
    }

    public boolean isLoggedIn() {
        return UserApi.getInstance().isLoggedIn();
    }

    public void refresh() {
        // Every refresh asks for page 1 and goes to the network.
        if (!firstLoad) {
            loadCourses(true, false);

        } else {
            loadCourses(true, false);
        }
    }

    public void loadMore() {
        loadCourses(false, false);
    }

    private void loadCourses(final boolean isRefresh, boolean useCache) {
        // The first argument is !useCache, so the false passed by both refresh and loadMore
        // becomes true; a refresh asks for page 1 without touching the stored page until a
        // response is handled.
        CourseApi.getMyLearningCourses(!useCache, isRefresh ? 1 : page, pageSize, new JsonRequestCallback<List<UcourseEntity>>() {

            @Override
            public void onStart() {

            }

            @Override
            public List<UcourseEntity> parseResponse(boolean raw, int statusCode, Map<String, List<String>> headers, String responseBody) {
                // Gson reads the body as a JSON array of course entities, using the TypeToken to
                // keep the generic list type.
                List<UcourseEntity> courses = new Gson().fromJson(responseBody, new TypeToken<List<UcourseEntity>>() {
                }.getType());
                return courses;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String response) {
                // The isRefresh value captured when the request was made picks the hook, so a
                // refresh and a load-more in flight at once each report to their own hook.
                if (isRefresh) {
                    view.onRefreshFailed();

                } else {
                    view.onLoadMoreFailed();
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, List<UcourseEntity> courses) {
                handleCourses(statusCode, headers, courses);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String response) {
                view.onResult(statusCode, headers, response);
            }

            // With pageSize 10 and page 3, a load-more returning 10 items appends them, shows
            // has-more and sets page to 4. Returning 4 items instead appends them, shows no-more
            // data and still sets page to 4.
            private void handleCourses(int statusCode, Map<String, List<String>> headers, List<UcourseEntity> courses) {
                if (courses.size() != 0) {
                    if (isRefresh) {
                        // The old items are cleared only once new data has arrived, so a refresh
                        // that ends in onError leaves them in place.
                        CourseListPresenter.this.courses.clear();
                        // Reset to 1 so the increment below leaves it at 2, the page after the
                        // first.
                        page = 1;
                    }

                    CourseListPresenter.this.courses.addAll(courses);
                    view.notifyDataChanged();

                    if (courses.size() == pageSize) {
                        view.showHasMore();

                    } else {
                        view.showNoMoreData();
                    }

                    page += 1;

                } else {
                    // An empty refresh empties the list and resets paging. An empty load-more
                    // leaves both the list and page unchanged.
                    if (isRefresh) {
                        CourseListPresenter.this.courses.clear();
                        page = 1;
                        view.notifyDataChanged();

                    } else {
                        view.showNoMoreData();
                    }
                }

                // Set after every handled response, empty or not, but not on the error path.
                firstLoad = false;
            }
        });
    }

    public interface CourseListView extends ResultHandler {

        void onRefreshFailed();

        void onLoadMoreFailed();

        void showNoMoreData();

        void showHasMore();

        void notifyDataChanged();
    }
}
