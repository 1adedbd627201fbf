/*
 * Shows a pull-to-refresh list of trends of one type, 3 per page, with automatic load-more at the
 * end of the list. The view, list and adapter are kept in fields and reused when the fragment's
 * view is created again. viewCreated becomes true only after a refresh succeeds; until then each
 * view creation rebuilds the view and starts an automatic refresh 50 ms later. The request
 * callback ends the pull header or the load-more footer, updates the entities list and the page
 * counter, and turns auto-load on or off based on whether a full page came back.
 */
package cn.cyvetia.ph.trends;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.trend.ImageSetAdapter;
import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseFragment;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrendBetterListFragment extends BaseFragment
{
    private Context mContext = null;
    private Activity activity = null;

    private View mView = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;

    private List<ImageSetEntity> entities = null;
    private ImageSetAdapter adapter = null;

    private String mType = null;
    private int page = 1;
    /**
     * A full page of 3 rows is what keeps auto-load enabled.
     */
    private int pageSize = 3;

    private boolean firstLoad = true;
    /**
     * Set after the first successful refresh; while false, onCreate, onCreateView and
     * onActivityCreated rebuild state and reload.
     */
    private boolean viewCreated = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        mContext = this.activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Once a refresh has succeeded, a repeat onCreate keeps the existing list and adapter, and
        // the rows already loaded.
        if (!viewCreated) {
            mType = getArguments().getString("type");

            entities = new ArrayList<>();
            adapter = new ImageSetAdapter(mContext, entities);
            adapter.setListener(new ImageSetApi.ImageSetActionHandler(mContext, adapter));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (!viewCreated) {
            // Inflated without a parent because the same view is returned again on later
            // onCreateView calls.
            mView = inflater.inflate(R.layout.common_no_line_list_fragment, null);

            refreshLayout = (PtrClassicFrameLayout) mView.findViewById(R.id.common_no_line_list_fragment_container);
            PtrHelper.setupHeader(mContext, refreshLayout);
            refreshLayout.setPtrHandler(new PtrDefaultHandler() {

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // Every refresh passes cache as false, before and after the first success.
                    if (!firstLoad) {
                        loadData(true, false);
                    } else {
                        loadData(true, false);
                    }
                }
            });

            listView = (GetMoreListView) mView.findViewById(R.id.common_no_line_list_fragment_list);
            // Reaching the end of the list appends the stored page; refreshes go through the pull
            // handler instead.
            listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {

                @Override
                public void onLoadMore() {
                    loadData(false, false);
                }
            });
            listView.setEmptyView(mView.findViewById(R.id.common_no_line_list_fragment_empty));
            listView.setAdapter(adapter);
        }

        // the cached view may still be attached to its previous parent
        ViewGroup mViewParent = (ViewGroup) mView.getParent();
        if (mViewParent != null) {
            mViewParent.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The initial load is a pull-to-refresh started by code. After 50 ms, autoRefresh shows
        // the header and calls onRefreshBegin, which requests page 1.
        if (!viewCreated) {
            (new Handler()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            }, 50L);
        }
    }

    private void loadData(final boolean isRefresh, final boolean cache)
    {
        ImageSetApi.listTrends(
                cache,
                mType,
                isRefresh ? 1 : page,
                pageSize,
                new JsonRequestCallback<List<ImageSetEntity>>() {

                    @Override
                    public List<ImageSetEntity> parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseStr) {

                        TypeToken<List<ImageSetEntity>> typeToken = new TypeToken<List<ImageSetEntity>>() {
                        };
                        return new Gson().fromJson(responseStr, typeToken.getType());
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseStr) {
                        // Each request ends the indicator that started it: the pull header for a
                        // refresh, the footer for a load-more.
                        if (isRefresh) {
                            refreshLayout.refreshComplete();
                        } else {
                            listView.getMoreComplete();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, List<ImageSetEntity> data) {
                        // Example: a refresh returns 3 rows, so the list is replaced, auto-load is
                        // enabled and page becomes 2. A load-more then returns 1 row, which is
                        // appended, auto-load is disabled and page becomes 3.
                        if (data.size() != 0) {
                            if (isRefresh) {
                                entities.clear();
                                page = 1;
                            }
                            entities.addAll(data);
                            adapter.notifyDataSetChanged();
                            if (data.size() == pageSize) {
                                listView.enableAutoLoad();
                            } else {
                                listView.disableAutoLoad();
                            }
                            page++;
                        } else {
                            // An empty refresh clears the list so the empty view shows; an empty
                            // load-more only disables auto-load. Page is unchanged in both cases.
                            if (isRefresh) {
                                entities.clear();
                                page = 1;
                                adapter.notifyDataSetChanged();
                            } else {
                                listView.disableAutoLoad();
                            }
                        }

                        // Only a successful refresh, even an empty one, marks the view as built.
                        // If the first refresh fails, the next view creation rebuilds the view and
                        // auto-refreshes again.
                        if (isRefresh) {
                            viewCreated = true;
                        }
                        firstLoad = false;
                    }

                    @Override
                    public void onError(int errorCode, Map<String, List<String>> headers, String responseStr) {
                        Toaster.showError(mContext, errorCode, responseStr, true);
                    }
                }
        );
    }
}
