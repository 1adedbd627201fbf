/*
 * Shows a pull-to-refresh, paged list of trend tags under a header holding an auto-scrolling ad
 * slider and a tappable name view that opens tag search. Lists and adapters are built in onCreate
 * and the view tree in onCreateView. Both steps, and the automatic first refresh, are skipped once
 * a successful refresh sets the refreshed flag, so a re-created instance keeps its data and reuses
 * the same view. loadTags fetches one page at a time: pull-to-refresh replaces the content from
 * page 1, and the list's get-more callback appends the next page. Tapping a tag opens a list
 * screen for that tag.
 */
package cn.cyvetia.ph.trends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.autoscrollviewpager.AutoScrollViewPager;
import cn.cyvetia.trend.SliderAdAdapter;
import cn.cyvetia.trend.TrendTagListAdapter;
import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.entities.ImageSetTagEntity;
import cn.cyvetia.entities.SliderAdEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseFragment;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.CirclePageIndicator;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendTagListFragment extends BaseFragment implements TrendTagListAdapter.OnItemClickListener {
    /**
     * Set from the attached activity in onAttach; used to build the adapters, header view, intents
     * and error toasts.
     */
    private Context mContext = null;
    private Activity activity = null;

    private View mView = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;

    private View headerView = null;
    private AutoScrollViewPager headerPager = null;
    private CirclePageIndicator headerIndicator = null;
    private List<SliderAdEntity> adList = null;
    private SliderAdAdapter adAdapter = null;
    private TextView headerNameView = null;

    private List<ImageSetTagEntity> tagList = null;
    private TrendTagListAdapter tagAdapter = null;

    /**
     * Next page to request on load-more. A successful refresh resets it to 1, and it moves up by
     * one after every non-empty page.
     */
    private int page = 1;
    /**
     * Tags per page; a response with exactly this many turns auto-load on, and a shorter one turns
     * it off.
     */
    private int pageSize = 4;

    /**
     * True until the first successful response; it decides which refresh argument onRefreshBegin
     * passes to loadTags.
     */
    private boolean firstLoad = true;
    /**
     * Set only by a successful clearing load; after that, onCreate, onCreateView and
     * onActivityCreated skip their setup so the existing lists, adapters and views are reused.
     */
    private boolean refreshed = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        mContext = this.activity;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Keeps the already loaded data and adapters when this same instance goes through onCreate
        // again after a refresh has succeeded.
        if (refreshed) {
            return;
        }

        adList = new ArrayList<>();
        adAdapter = new SliderAdAdapter(mContext, adList);
        tagList = new ArrayList<>();
        tagAdapter = new TrendTagListAdapter(mContext, tagList);
        tagAdapter.setItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Once refreshed, the view inflated earlier is returned with its listeners and adapters
        // still attached.
        if(!refreshed) {
            mView = inflater.inflate(R.layout.common_list_fragment, null);
            headerView = LayoutInflater.from(mContext).inflate(R.layout.trend_trend_list_fragment_listview_header, null);

            headerPager = (AutoScrollViewPager) headerView.findViewById(R.id.trend_trend_list_fragment_listview_header_pager);
            // The slider advances every 4000 ms, but only while auto-scroll runs between onResume
            // and onPause.
            headerPager.setInterval(4000);
            headerPager.setAdapter(adAdapter);
            headerIndicator = (CirclePageIndicator) headerView.findViewById(R.id.trend_trend_list_fragment_listview_header_indicator);
            headerIndicator.setViewPager(headerPager);

            headerNameView = (TextView) headerView.findViewById(R.id.trend_trend_list_fragment_listview_header_name);
            headerNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TrendSearchTagActivity.class);
                    startActivity(intent);
                }
            });

            refreshLayout = (PtrClassicFrameLayout) mView.findViewById(R.id.common_list_fragment_container);
            PtrHelper.setupHeader(mContext, refreshLayout);
            refreshLayout.setPtrHandler(new PtrDefaultHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // The first pull passes refresh false, so listTrendTags receives true as its
                    // first argument; every pull after a successful load passes true, giving
                    // false.
                    if(!firstLoad) {
                        loadTags(true, true);
                    }else {
                        loadTags(true, false);
                    }
                }

            });

            listView = (GetMoreListView) mView.findViewById(R.id.common_list_fragment_list);
            listView.addHeaderView(headerView);

            listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
                @Override
                public void onLoadMore() {
                    loadTags(false, false);
                }
            });
            listView.setEmptyView(mView.findViewById(R.id.common_list_fragment_empty));
            listView.setAdapter(tagAdapter);
        }

        // A view can have only one parent, so a reused mView is detached from its old container
        // before it is returned again.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (refreshed) {
            return;
        }

        // Queues autoRefresh 50 ms later on this thread's looper; that triggers onRefreshBegin and
        // therefore the first loadTags.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopAutoScroll in onPause, so the slider only moves while the fragment is
        // resumed.
        headerPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        headerPager.stopAutoScroll();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * clear true replaces the list from page 1 and resets the shared page field on success; false
     * appends the next page read from it. Both advance that field.
     */
    private void loadTags(final boolean clear, boolean refresh){
        // A refresh always asks for page 1, and a load-more asks for the stored page.
        ImageSetApi.listTrendTags(!refresh, clear ? 1 : page, pageSize, new JsonRequestCallback<JSONObject>() {
            @Override
            public void onStart() {
            }

            @Override
            public JSONObject parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseBody) throws JSONException {
                return new JSONObject(responseBody);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String origionalResponse) {
                // Ends whichever indicator started this request: the pull header for a refresh,
                // the get-more footer otherwise.
                if(clear) {
                    refreshLayout.refreshComplete();
                }else {
                    listView.getMoreComplete();
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject response) throws JSONException {
                Gson gson = new Gson();
                // Ads are replaced on every refresh, and also on a load-more while page is still
                // 1, which means no tags have been appended yet.
                if (clear || page == 1) {
                    List<SliderAdEntity> tmpAdList = gson.fromJson(response.getString("ad"), new TypeToken<List<SliderAdEntity>>(){}.getType());
                    adList.clear();
                    adList.addAll(tmpAdList);
                    adAdapter.notifyDataSetChanged();
                }

                List<ImageSetTagEntity> tmpTagList = gson.fromJson(response.getString("tag"), new TypeToken<List<ImageSetTagEntity>>(){}.getType());
                // Page bookkeeping only changes when tags arrive; an empty response goes to the
                // else branch below.
                if(tmpTagList.size() != 0) {
                    if(clear) {
                        tagList.clear();
                        page = 1;
                    }
                    tagList.addAll(tmpTagList);
                    tagAdapter.notifyDataSetChanged();

                    // Example: a refresh that returns 4 tags resets page to 1, appends them,
                    // enables auto-load and leaves page at 2. A following load-more for page 2
                    // that returns 3 tags disables auto-load and leaves page at 3.
                    if(tmpTagList.size() == pageSize) {
                        listView.enableAutoLoad();
                    }else {
                        listView.disableAutoLoad();
                    }
                    page++;
                }else {
                    // An empty refresh empties the list so the empty view shows. An empty
                    // load-more only stops auto-loading and leaves page unchanged.
                    if(clear) {
                        tagList.clear();
                        page = 1;
                        tagAdapter.notifyDataSetChanged();
                    }else {
                        listView.disableAutoLoad();
                    }
                }

                // Errors skip both flag updates, so after a failed first load the next pull
                // repeats the first-load arguments.
                if(clear) {
                    refreshed = true;
                }

                firstLoad = false;
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String errorResponse) {
                // Only reports the failure; the list, page and flags keep their previous values.
                Toaster.showError(mContext, statusCode, errorResponse, true);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position is used directly as an index into tagList.
        ImageSetTagEntity tag = tagList.get(position);

        Intent intent = new Intent(mContext, TrendTagListActivity.class);
        intent.putExtra("id", tag.id);
        // The hottest and nearest ids keep their plain name as the title; any other tag gets a
        // leading "#", so a tag named cat shows as #cat.
        if("hottest".equalsIgnoreCase(tag.id)) {
            intent.putExtra("name", tag.name);
        }else if("nearest".equalsIgnoreCase(tag.id)) {
            intent.putExtra("name", tag.name);
        }else {
            intent.putExtra("name", "#"+tag.name);
        }

        startActivity(intent);
    }
}
