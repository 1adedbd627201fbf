/*
 * Shows a paged list of subjects that the fragment fetches itself through
 * SubjectApi.getMySubjects, using "create_type" and "act_id" from its arguments. A refresh
 * requests page 1 and replaces the list, while LoadMoreScrollListener requests the stored page and
 * appends to it, showing a footer while that runs. If the host activity implements ReadyListener,
 * it gets onReady whenever a refresh starts from lazy loading or from becoming visible. The host
 * gets onFailed when a refresh completes and when the fragment pauses. Tapping an item opens
 * SubjectItemActivity with that subject's id.
 */
package cn.cyvetia.ph.subjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.mivolia.widgets.recycler.LoadMoreScrollListener;
import cn.cyvetia.api.SubjectApi;
import cn.cyvetia.callback.Refreshable;
import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.net.ReadyListener;
import cn.cyvetia.ph.BaseLazyFragment;
import cn.cyvetia.ph.R;
import cn.cyvetia.subject.adapter.SpaceSubjectListAdapter;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.widgets.EmptyRecyclerView;
import cn.cyvetia.widgets.LinearDividerDecoration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpaceSubjectFragment extends BaseLazyFragment implements Refreshable {

    private View mView = null;
    private Context mContext = null;
    private Activity activity = null;

    private EmptyRecyclerView recyclerView = null;
    private SpaceSubjectListAdapter adapter = null;
    /**
     * The adapter holds this same list, which is changed in place and then redrawn with
     * notifyDataSetChanged.
     */
    private List<UsubjectEntity> entities = null;

    /**
     * Page numbers start at 1. The page advances only after a non-empty response, and a successful
     * refresh resets it to 1.
     */
    private int page = 1;
    /**
     * Also the test for more data: a response of exactly this many items marks more pages, and any
     * fewer marks the end.
     */
    private int pageSize = 10;
    private int createType = 0;
    private String actId = null;

    /**
     * Fires when scrolling reaches the end and loads the next stored page as a non-refresh
     * request.
     */
    private LoadMoreScrollListener loadMoreListener = new LoadMoreScrollListener() {
        @Override
        public void onLoadMore() {
            loadData(false);
        }
    };

    private ReadyListener callback = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        mContext = this.activity;
        try {
            // A host that does not implement ReadyListener makes the cast throw, the exception is
            // swallowed, and callback stays null, so every null check below skips the host
            // signals.
            callback = (ReadyListener) this.activity;
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments are required here; a fragment created without a bundle would fail on this
        // call.
        createType = bundle.getInt("create_type", 0);
        actId = bundle.getString("act_id");

        entities = new ArrayList<UsubjectEntity>();
        // onAttach runs before onCreate, so activity is already set when the adapter is built.
        adapter = new SpaceSubjectListAdapter(activity, entities);
        adapter.setItemActionListener(new SpaceSubjectListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position indexes entities directly.
                UsubjectEntity entity = entities.get(position);
                Intent intent = new Intent(mContext, SubjectItemActivity.class);
                intent.putExtra("id", entity.getId());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.space_fragment, container, false);
        recyclerView = (EmptyRecyclerView) mView.findViewById(R.id.space_fragment_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearDividerDecoration(mContext, LinearLayoutManager.VERTICAL, R.drawable.recyclerview_linear_divider_shape));

        // The footer is added once and hidden; it is shown only while a load-more request is
        // running.
        recyclerView.addFooterView(LayoutInflater.from(mContext).inflate(R.layout.recycleview_more_view, recyclerView, false));
        recyclerView.setFooterVisibility(false);
        // Read after addFooterView so that the count includes the footer just added.
        loadMoreListener.setFooterCount(recyclerView.getFootersCount());
        recyclerView.addOnScrollListener(loadMoreListener);
        recyclerView.setEmptyView(mView.findViewById(R.id.space_fragment_empty));
        return mView;
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
        if (callback != null) {
            callback.onReady();
        }
        // The first lazy load and every later onVisible both reload page 1, so returning to the
        // fragment always refreshes it.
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
        if (callback != null) {
            // On pause the host gets the same onFailed signal that ends a refresh.
            callback.onFailed();
        }
        super.onPause();
    }

    private void loadData(final boolean isRefresh) {
        // A refresh always requests page 1 whatever page holds, and a load-more requests the
        // stored page.
        SubjectApi.getMySubjects(createType, actId, 0, isRefresh ? 1 : page, pageSize, new JsonRequestCallback<List<UsubjectEntity>>() {

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> resHeaders, List<UsubjectEntity> responseBody) {
                onSubjectsLoaded(statusCode, resHeaders, responseBody);
            }

            @Override
            public void onStart() {
                // The footer marks load-more only; a refresh shows no footer.
                if (!isRefresh) {
                    recyclerView.setFooterVisibility(true);
                }
            }

            @Override
            public List<UsubjectEntity> parseResponse(boolean isSuccess, int statusCode, Map<String, List<String>> resHeaders, String json) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<UsubjectEntity>>() {
                }.getType();
                // Gson reads the body as a list of UsubjectEntity through the TypeToken, because a
                // plain List class would lose the element type.
                return (List<UsubjectEntity>) gson.fromJson(json, type);
            }

            @Override
            public void onComplete(boolean successful, int statusCode, Map<String, List<String>> resHeaders, String json) {
                // Runs after both success and failure, so the refresh signal to the host and the
                // end of a load-more, with the footer hidden, happen either way.
                if (isRefresh) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                } else {
                    loadMoreListener.loadComplete();
                    recyclerView.setFooterVisibility(false);
                }
            }

            private void onSubjectsLoaded(int statusCode, Map<String, List<String>> resHeaders, List<UsubjectEntity> responseBody) {
                // Example: at page 3, a load-more that returns 10 items appends them, marks more
                // data and moves page to 4. A refresh that returns 7 items replaces the list,
                // resets page to 1 and then advances it to 2, and marks no more.
                if (responseBody.size() != 0) {
                    if (isRefresh) {
                        entities.clear();
                        page = 1;
                    }
                    entities.addAll(responseBody);
                    adapter.notifyDataSetChanged();
                    if (responseBody.size() == pageSize) {
                        loadMoreListener.setHasMore();
                    } else {
                        loadMoreListener.setNoMore();
                    }
                    page++;
                } else {
                    // An empty refresh clears the list and leaves page at 1. An empty load-more
                    // only marks the end and keeps both the list and the page.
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
            public void onError(int statusCode, Map<String, List<String>> resHeaders, String error) {
                // Errors only show a toast; the list and the page stay as they were.
                Toaster.showError(mContext, statusCode, error, true);
            }
        });
    }

    @Override
    public void refresh() {
        // Implements Refreshable, so the fragment can also be refreshed from outside.
        loadData(true);
    }
}
