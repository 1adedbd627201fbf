/*
 * Shows a 3-column grid of image sets filtered by a create type and an optional activity id,
 * loaded 20 at a time. Every lazy load or return to visibility signals onReady to the host and
 * then refreshes page 1. Scrolling to the end appends the next page. The request callback updates
 * the shared entities list, the page counter and the load-more listener's has-more flag. The host
 * activity is told onReady before a refresh and onFailed when a refresh request completes or the
 * fragment pauses.
 */
package cn.cyvetia.ph.trends;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mivolia.widgets.recycler.LoadMoreScrollListener;
import cn.cyvetia.trend.TrendListAdapter;
import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.callback.Refreshable;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.net.ReadyListener;
import cn.cyvetia.ph.BaseLazyFragment;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.widgets.EmptyRecyclerView;
import cn.cyvetia.widgets.GridSpacingItemDecoration;

import com.mivolia.base.util.DensityUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of image sets for one create type and an optional activity id, 20 per page. refresh()
 * asks for page 1, and reaching the end of the scroll loads the next page.
 */
public class SpaceTrendFragment extends BaseLazyFragment implements Refreshable
{
    /**
     * Both context fields point at the attached activity; they are set in onAttach and read by the
     * adapter and request callbacks.
     */
    private Context mContext = null;
    private Activity activity = null;

    private View mView = null;

    private EmptyRecyclerView recyclerView = null;
    private TrendListAdapter adapter = null;
    private List<ImageSetEntity> entities = null;

    /**
     * Next page for load-more requests. It starts at 1, returns to 1 on any refresh success, and
     * goes up by one after each non-empty page.
     */
    private int page = 1;
    private int pageSize = 20;
    private int createType = 0;
    private String actId = null;

    /**
     * Fires when the grid scrolls near its end; it runs a non-refresh load, which appends rows
     * rather than replacing them.
     */
    private LoadMoreScrollListener loadMoreListener = new LoadMoreScrollListener() {
        @Override
        public void onLoadMore() {
            loadData(false);
        }
    };

    /**
     * Stays null when the host activity is not a ReadyListener; every use checks for null first.
     */
    private ReadyListener callback = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        mContext = this.activity;

        // A failed cast is caught and ignored, so a host that is not a ReadyListener just gets no
        // ready or failed signals.
        try {
            callback = (ReadyListener) this.activity;
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before creation, or getInt throws a NullPointerException; a
        // missing create_type reads as 0 and a missing act_id as null.
        Bundle bundle = getArguments();
        createType = bundle.getInt("create_type", 0);
        actId = bundle.getString("act_id");

        entities = new ArrayList<>();
        adapter = new TrendListAdapter(activity, entities);
        adapter.setItemActionListener(new TrendListAdapter.ItemActionListener() {

            @Override
            public void onItemClick(View view, int position) {

                // The position indexes entities, the same list object that was given to the
                // adapter.
                ImageSetEntity entity = entities.get(position);
                AppUtils.openTrendItem(mContext, entity.getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.space_fragment, container, false);

        recyclerView = (EmptyRecyclerView) mView.findViewById(R.id.space_fragment_recycleview);
        // The spacing decoration gets the same 3-column count as the layout manager, with 5 dp
        // converted to pixels for the device.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(DensityUtil.dip2px(mContext, 5.0F), 3));
        // The loading footer is added hidden, and the footer count is passed to the listener after
        // adding it so the listener includes the footer row.
        recyclerView.addFooterView(LayoutInflater.from(mContext).inflate(R.layout.recycleview_more_view, recyclerView, false));
        recyclerView.setFooterVisibility(false);
        loadMoreListener.setFooterCount(recyclerView.getFootersCount());
        recyclerView.addOnScrollListener(loadMoreListener);

        recyclerView.setEmptyView(mView.findViewById(R.id.space_fragment_empty));

        return mView;
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        // Both onLazyLoad and onVisible send onReady and then refresh, so every time the fragment
        // becomes visible it requests page 1 again.
        if (callback != null) {
            callback.onReady();
        }
        refresh();
    }

    @Override
    public void onVisible() {
        super.onVisible();
        if (callback != null) {
            callback.onReady();
        }
        refresh();
    }

    @Override
    public void onPause() {
        // Sends the host the same onFailed signal that a finished refresh sends.
        if (callback != null) {
            callback.onFailed();
        }
        super.onPause();
    }

    private void loadData(final boolean isRefresh)
    {
        // A refresh always asks for page 1 whatever the counter holds; a load-more asks for the
        // stored page.
        ImageSetApi.listImageSets(
                createType,
                actId,
                0,
                isRefresh ? 1 : page,
                pageSize,
                new JsonRequestCallback<List<ImageSetEntity>>() {

                    @Override
                    public List<ImageSetEntity> parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseStr) {

                        // The anonymous TypeToken subclass keeps the generic List<ImageSetEntity>
                        // type for Gson; malformed JSON makes fromJson throw JsonSyntaxException.
                        TypeToken<List<ImageSetEntity>> typeToken = new TypeToken<List<ImageSetEntity>>() {
                        };
                        return new Gson().fromJson(responseStr, typeToken.getType());
                    }

                    @Override
                    public void onStart() {
                        // The footer spinner appears only for load-more; a refresh shows nothing
                        // here.
                        if (!isRefresh) {
                            recyclerView.setFooterVisibility(true);
                        }
                    }

                    @Override
                    public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseStr) {
                        // When a refresh ends, the host gets onFailed whether the request worked
                        // or not. A load-more instead calls loadComplete so the listener can fire
                        // again, and hides the footer.
                        if (isRefresh) {
                            if (callback != null) {
                                callback.onFailed();
                            }
                        } else {
                            loadMoreListener.loadComplete();
                            recyclerView.setFooterVisibility(false);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, List<ImageSetEntity> data) {
                        // Example: a refresh returns 20 rows, so the list is replaced, setHasMore
                        // is called and page goes from 1 to 2. A later load-more gets 7 rows,
                        // which are appended, setNoMore is called and page becomes 3.
                        if (data.size() != 0) {
                            if (isRefresh) {
                                entities.clear();
                                page = 1;
                            }
                            entities.addAll(data);
                            adapter.notifyDataSetChanged();
                            // a full page means more data may follow
                            if (data.size() == pageSize) {
                                loadMoreListener.setHasMore();
                            } else {
                                loadMoreListener.setNoMore();
                            }
                            page++;
                        } else {
                            // An empty refresh clears the grid, so the empty view shows. An empty
                            // load-more only stops further loading. In both cases page is not
                            // incremented.
                            if (isRefresh) {
                                entities.clear();
                                page = 1;
                                adapter.notifyDataSetChanged();
                            } else {
                                loadMoreListener.setNoMore();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, Map<String, List<String>> headers, String responseStr) {
                        Toaster.showError(mContext, errorCode, responseStr, true);
                    }
                }
        );
    }

    @Override
    public void refresh() {
        // The request asks for page 1. Because isRefresh is true, the success handler then
        // replaces the rows and resets the page instead of appending.
        loadData(true);
    }
}
