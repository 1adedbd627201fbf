/*
 * Lets the user search tags page by page. When opened with the "select" extra, it also collects up
 * to five distinct tags and returns them as JSON on back press. A pull-to-refresh layout drives
 * every search: a refresh copies the text box into the query and loads page 1, and the list's
 * load-more callback fetches the next page with that same query. The results list sits under two
 * header views: the recent-tag list from AppSettings, and a label that switches between
 * recommended and search-result wording. In select mode an empty refresh turns the search button
 * into a create button; creating a tag records it in history, adds it to the chosen set and reruns
 * the search. The chosen tags are saved as JSON in the instance state and restored on recreation.
 */
package cn.cyvetia.ph.trends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.mivolia.widgets.flowlayout.TagFlowLayout;
import cn.cyvetia.adapter.TagListAdapter;
import cn.cyvetia.trend.TrendTagFlowAdapter;
import cn.cyvetia.api.AppSettings;
import cn.cyvetia.api.TagApi;
import cn.cyvetia.entities.UtagEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.util.ViewUtils;

import com.mivolia.base.util.DensityUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the flow adapter's delete listener so that removing a chip is handled by onTagDelete.
 */
public class TrendSearchTagActivity extends BaseActivity implements
        TrendTagFlowAdapter.OnTagDeleteListener {
    private Context mContext = null;

    private TagFlowLayout tagFlowLayout = null;
    /**
     * Chosen tags backing tagAdapter; saved in onSaveInstanceState, returned in onBackPressed, and
     * kept to at most five entries by addTag.
     */
    private List<UtagEntity> tags = null;
    private TrendTagFlowAdapter tagAdapter = null;
    private EditText searchText = null;
    private ProgressButton searchButton = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private View headerView = null;
    private TextView headerLabel = null;
    private ListView headerList = null;
    private TagListAdapter headerAdapter = null;
    private TextView recommendLabel = null;
    private GetMoreListView listView = null;
    private TagListAdapter listAdapter = null;
    /**
     * Search results backing listAdapter; a tapped result row maps to an index here once the two
     * header rows are subtracted.
     */
    private List<UtagEntity> results = null;

    /**
     * Next page for load-more; after a refresh that returns a full page of 10 it becomes 2.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Copied from the box only when a refresh begins, so later load-more pages keep matching the
     * earlier search even if the box has since been edited.
     */
    private String query = "";
    private boolean selectMode = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by initData, where saved state takes priority over the intent extra.
        outState.putString("tags", new Gson().toJson(tags));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trend_search_tag_activity);
        initData(savedInstanceState);
        initView();
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;

        selectMode = getIntent().getBooleanExtra("select", false);
        // On a fresh start in select mode, the preselected tags come from the "tags" extra as
        // JSON; in browse mode the set starts empty.
        if (savedInstanceState == null) {
            if (selectMode) {
                tags = new Gson().fromJson(getIntent().getStringExtra("tags"),
                        new TypeToken<List<UtagEntity>>() {
                        }.getType());
            } else {
                tags = new ArrayList<>();
            }
        } else {
            tags = new Gson().fromJson(
                    savedInstanceState.getString("tags"),
                    new TypeToken<List<UtagEntity>>() {
                    }.getType());
        }
        tagAdapter = new TrendTagFlowAdapter(mContext, tags);
        tagAdapter.setTagDeleteListener(this);

        // The header click handler indexes AppSettings.getRecentTags() directly, so its order must
        // match what this adapter shows.
        headerAdapter = new TagListAdapter(mContext, AppSettings.getRecentTags());

        results = new ArrayList<>();
        listAdapter = new TagListAdapter(mContext, results);
    }

    private void initView() {
        if (selectMode) {
            initToolbarWithTitle(R.id.trend_search_tag_activity_toolbar, getString(R.string.choose_tag_label));
        } else {
            initToolbarWithTitle(R.id.trend_search_tag_activity_toolbar, getString(R.string.trend_search_tag_label));
        }
        tagFlowLayout = (TagFlowLayout) findViewById(R.id.trend_search_tag_activity_flow_tags);
        tagFlowLayout.setAdapter(tagAdapter);
        // The flow layout is hidden while nothing is chosen; addTag and onTagDelete toggle it
        // after this.
        if (tags.size() > 0) {
            tagFlowLayout.setVisibility(View.VISIBLE);
        } else {
            tagFlowLayout.setVisibility(View.GONE);
        }
        searchText = (EditText) findViewById(R.id.trend_search_tag_activity_text_name);
        if (selectMode) {
            // In select mode any edit resets the button to the search label, so a create label
            // left by an empty search applies only to the text that produced it.
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    searchButton.setText(R.string.search_label);
                    searchButton.setDefaultText(R.string.search_label);
                    searchButton.setLoadingText(R.string.search_label);
                }
            });
        }
        // The watcher above runs only on later edits, and this field is set by then.
        searchButton = (ProgressButton) findViewById(R.id.trend_search_tag_activity_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    // In select mode, a label other than search means the last refresh found
                    // nothing for this text, so the click creates a tag from the box text instead
                    // of searching.
                    if (!searchButton.getText().toString().equalsIgnoreCase(getString(R.string.search_label))) {
                        createTag();
                    } else {
                        refreshLayout.autoRefresh();
                    }
                } else {
                    refreshLayout.autoRefresh();
                }
            }
        });

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.trend_search_tag_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        // Every search request starts here, both from the button and from the delayed start-up
        // refresh.
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every refresh restarts at page 1 and takes the query from the box; load-more
                // reuses that query. The page only advances after a non-empty page arrives.
                query = searchText.getText().toString();
                loadSearchResults(true);
            }
        });
        // Inflated without a parent because the list adds it as a header view.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.trend_search_tag_activity_listview_header_view, null);
        headerLabel = (TextView) headerView.findViewById(R.id.trend_search_tag_activity_listview_header_view_label);
        headerList = (ListView) headerView.findViewById(R.id.trend_search_tag_activity_listview_header_view_list);
        headerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header list has no headers of its own, so position indexes the recent tags
                // directly.
                UtagEntity tag = AppSettings.getRecentTags().get(position);
                if (selectMode) {
                    addTag(tag);
                } else {
                    Intent intent = new Intent(mContext, TrendTagListActivity.class);
                    intent.putExtra("id", tag.getId());
                    // The name goes out with a "#" prefix; TrendTagListActivity uses it as its
                    // toolbar title.
                    intent.putExtra("name", "#" + tag.getName());
                    startActivity(intent);
                }
            }
        });
        headerList.setAdapter(headerAdapter);
        ViewUtils.fitListHeight(headerList);
        recommendLabel = new TextView(mContext);
        recommendLabel.setBackgroundResource(R.color.lighter_gray);
        int padding = DensityUtil.dip2px(mContext, 5.0F);
        recommendLabel.setPadding(padding, padding, padding, padding);
        recommendLabel.setText(R.string.recommend_tag_label);
        recommendLabel.setTextColor(getResources().getColor(R.color.gray));
        recommendLabel.setTextSize(16);

        listView = (GetMoreListView) findViewById(R.id.trend_search_tag_activity_list);
        // Both headers must stay in this order and number, because itemClickListener subtracts 2
        // from every row position.
        listView.addHeaderView(headerView);
        listView.addHeaderView(recommendLabel);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadSearchResults(false);
            }
        });
        listView.setEmptyView(findViewById(R.id.trend_search_tag_activity_empty));
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(listAdapter);

        // Runs the first search with an empty query about 50 ms after setup, so the list opens
        // under the recommended label.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
            // the list has two header views before the results
            int position = p - 2;
            // Tapping the first result gives p = 2 and position 0; taps on either header give a
            // negative position and are ignored.
            if (position >= 0) {
                UtagEntity tag = results.get(position);
                // Only results picked while the box has text go into recent history, so picks from
                // the unfiltered list are not recorded.
                if (!searchText.getText().toString().isEmpty()) {
                    saveHistory(tag);
                }
                if (selectMode) {
                    addTag(tag);
                } else {
                    Intent intent = new Intent(mContext, TrendTagListActivity.class);
                    intent.putExtra("id", tag.getId());
                    intent.putExtra("name", "#" + tag.getName());
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Ignores the tag when five are already chosen or one with the same id (case-insensitive) is
     * present. For example, with A and B chosen, picking B again changes nothing. A new tag is
     * appended, the chips are redrawn and its use is reported through TagApi with no callback.
     */
    private void addTag(UtagEntity tag) {
        if (tags.size() < 5) {
            boolean added = false;
            if (!tags.isEmpty()) {
                for (UtagEntity entity : tags) {
                    if (entity.getId().equalsIgnoreCase(tag.getId())) {
                        added = true;
                        break;
                    }
                }
            } else {
                // The set was empty before this add, so the layout hidden at start-up or by
                // onTagDelete must be shown again.
                tagFlowLayout.setVisibility(View.VISIBLE);
            }
            if (!added) {
                tags.add(tag);
                tagAdapter.notifyDataChanged();
                TagApi.useTag(tag.getId(), null);
            }
        }
    }

    /**
     * Records the tag in AppSettings' recent list, then redraws the header list and refits its
     * height to the new row count.
     */
    private void saveHistory(UtagEntity tag) {
        AppSettings.addRecentTag(tag);
        headerAdapter.notifyDataSetChanged();
        ViewUtils.fitListHeight(headerList);
    }

    /**
     * A refresh always asks for page 1 whatever page holds; load-more asks for the stored page.
     */
    private void loadSearchResults(final boolean refresh) {
        TagApi.searchTags(query, refresh ? 1 : page, pageSize,
                new JsonRequestCallback<List<UtagEntity>>() {
                    @Override
                    public void onStart() {
                        searchButton.showLoadingState();
                    }

                    @Override
                    public void onComplete(boolean success, int statusCode,
                                           Map<String, List<String>> headers,
                                           String responseString) {
                        // Ends whichever indicator this request started: the pull header for a
                        // refresh, or the list footer for load-more.
                        if (refresh) {
                            refreshLayout.refreshComplete();
                        } else {
                            listView.getMoreComplete();
                        }
                        searchButton.showNormalState();
                        // The recent section and label wording follow the box text at completion
                        // time, not the query that was sent.
                        if (!searchText.getText().toString().isEmpty()) {
                            headerLabel.setVisibility(View.GONE);
                            headerList.setVisibility(View.GONE);
                            recommendLabel.setText(R.string.search_result_label);
                        } else {
                            headerLabel.setVisibility(View.VISIBLE);
                            headerList.setVisibility(View.VISIBLE);
                            recommendLabel.setText(R.string.recommend_tag_label);
                        }
                    }

                    @Override
                    public List<UtagEntity> parseResponse(boolean success,
                                                          int statusCode,
                                                          Map<String, List<String>> headers,
                                                          String rawJsonData) {
                        return parseList(success, statusCode, headers, rawJsonData);
                    }

                    public List<UtagEntity> parseList(boolean success,
                                                      int statusCode,
                                                      Map<String, List<String>> headers,
                                                      String rawJsonData) {
                        return new Gson().fromJson(rawJsonData,
                                new TypeToken<List<UtagEntity>>() {
                                }.getType());
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Map<String, List<String>> headers,
                                          List<UtagEntity> results) {
                        // A non-empty refresh replaces the list and resets page before appending.
                        // A full page of 10 keeps auto-load on, and a shorter one turns it off.
                        // For example, a refresh returning 10 leaves page 2 with auto-load on; a
                        // following page of 4 leaves page 3 with it off.
                        if (results.size() != 0) {
                            if (refresh) {
                                TrendSearchTagActivity.this.results.clear();
                                page = 1;
                                // Results exist for this text, so any create label left over in
                                // select mode goes back to search.
                                if (selectMode) {
                                    searchButton.setText(R.string.search_label);
                                    searchButton.setDefaultText(R.string.search_label);
                                    searchButton.setLoadingText(R.string.search_label);
                                }
                            }
                            TrendSearchTagActivity.this.results.addAll(results);
                            listAdapter.notifyDataSetChanged();
                            if (results.size() == pageSize) {
                                listView.enableAutoLoad();
                            } else {
                                listView.disableAutoLoad();
                            }
                            page++;
                        } else {
                            // An empty refresh clears the list so the empty view shows, and in
                            // select mode offers to create a tag with this text. An empty
                            // load-more only stops auto-load and leaves page unchanged.
                            if (refresh) {
                                TrendSearchTagActivity.this.results.clear();
                                page = 1;
                                listAdapter.notifyDataSetChanged();
                                if (selectMode) {
                                    searchButton.setText(R.string.create_tag_label);
                                    searchButton.setDefaultText(R.string.create_tag_label);
                                    searchButton.setLoadingText(R.string.create_tag_label);
                                }
                            } else {
                                listView.disableAutoLoad();
                            }
                        }
                    }

                    @Override
                    public void onError(int statusCode,
                                        Map<String, List<String>> headers,
                                        String rawJsonData) {
                        // On error the list and page are left as they were; only a toast is shown.
                        Toaster.showError(mContext, statusCode, rawJsonData, true);
                    }
                }
        );
    }

    /**
     * Sends the box text as the new tag's name; the response body is parsed as a JSON string
     * holding the new tag id.
     */
    private void createTag() {
        TagApi.createTag(searchText.getText().toString(),
                new JsonRequestCallback<String>() {
                    @Override
                    public void onStart() {
                        searchButton.showLoadingState();
                    }

                    @Override
                    public void onComplete(boolean success, int statusCode,
                                           Map<String, List<String>> headers,
                                           String responseString) {
                        searchButton.showNormalState();
                    }

                    @Override
                    public String parseResponse(boolean success,
                                                int statusCode,
                                                Map<String, List<String>> headers,
                                                String rawJsonData) {
                        return parseString(success, statusCode, headers, rawJsonData);
                    }

                    public String parseString(boolean success,
                                              int statusCode,
                                              Map<String, List<String>> headers,
                                              String rawJsonData) {
                        return new Gson().fromJson(rawJsonData, String.class);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Map<String, List<String>> headers,
                                          String tagId) {
                        onCreated(statusCode, headers, tagId);
                    }

                    public void onCreated(int statusCode,
                                          Map<String, List<String>> headers,
                                          String tagId) {
                        // Built from the box text before the box is cleared below.
                        UtagEntity tag = new UtagEntity(tagId, searchText.getText().toString());
                        saveHistory(tag);
                        addTag(tag);
                        searchButton.setText(R.string.search_label);
                        searchButton.setDefaultText(R.string.search_label);
                        searchButton.setLoadingText(R.string.search_label);
                        Toaster.show(getString(R.string.create_tag_success_label));
                        // Clearing the box also fires the watcher, which sets the search label
                        // again.
                        searchText.setText("");
                        tagFlowLayout.setVisibility(View.VISIBLE);
                        // The button now reads the search label, so this click runs a refresh with
                        // the emptied box rather than creating another tag.
                        searchButton.performClick();
                    }

                    @Override
                    public void onError(int statusCode,
                                        Map<String, List<String>> headers,
                                        String rawJsonData) {
                        Toaster.showError(mContext, statusCode, rawJsonData, true);
                    }
                }
        );
    }

    @Override
    public void onTagDelete(View view, int position) {
        // position comes from the flow adapter and indexes tags directly.
        tags.remove(position);
        tagAdapter.notifyDataChanged();
        if (tags.size() <= 0) {
            tagFlowLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // In select mode, back returns the current chosen set as JSON with RESULT_OK instead of
        // the default back behaviour.
        if (selectMode) {
            Intent intent = new Intent();
            intent.putExtra("tags", new Gson().toJson(tags));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
