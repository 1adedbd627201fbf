/*
 * Shows users near the device's location in a pull-to-refresh list that loads further pages as it
 * scrolls, limited by a radius picked in a popup filter panel. On creation it restores the radius
 * and panel selection, builds the adapter over a list the activity keeps filling, wires the panel,
 * refresh and load-more listeners, and then asks for fine-location permission. Nothing loads until
 * permission is granted and CacheManager has a location fix; after that every refresh reads fresh
 * coordinates. Load-more reuses those coordinates. A denied permission closes the screen.
 */
package cn.cyvetia.ph.social;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.mivolia.permission.PermissionDenied;
import cn.mivolia.permission.PermissionGranted;
import cn.mivolia.permission.PermissionHelper;
import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.panel.OnCloseListener;
import cn.mivolia.widgets.panel.OnTagSelectListener;
import cn.mivolia.widgets.panel.Tag;
import cn.mivolia.widgets.panel.PopupPanel;
import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.NearbyApi;
import cn.cyvetia.entities.UserFitStatusStatEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NearPeopleActivity extends BaseActivity implements NearPeopleAdapter.NearPeopleItemListener {

    /**
     * Set to the activity itself in initData, before any view or adapter is built.
     */
    private Context mContext = null;

    private PopupPanel filterDialog = null;

    private com.alertdialogpro.ProgressDialogPro progressDialog = null;

    private PtrClassicFrameLayout refreshLayout = null;

    private GetMoreListView listView = null;
    private NearPeopleAdapter adapter = null;
    /**
     * Same list instance the adapter reads, so every change here is followed by
     * notifyDataSetChanged.
     */
    private List<UserFitStatusStatEntity> entities = null;

    /**
     * Next page for load-more to request. Example with pageSize 10: a refresh returning 10 rows
     * sets it to 1 and then 2, so the next load-more asks for page 2.
     */
    private int page = 1;
    /**
     * A reply of exactly this many rows is taken to mean another page may exist.
     */
    private int pageSize = 10;

    /**
     * Captured only when a refresh starts, so every later page is searched around the same centre
     * as its first page.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;

    /**
     * Radii in meters, in the order the panel lists them; R.array.distance_label must have at
     * least as many entries, read by the same index.
     */
    private final int[] distances = new int[]{ 1000, 3000, 5000, 10000, 20000 };

    /**
     * Radius in meters sent with each request; the default 10000 equals distances[3], which is
     * also the fallback when the panel has no selection.
     */
    private int distance = 10000;

    /**
     * Panel selection copied out when the panel closes and saved with the instance state; the
     * default {3} is the same index as distances[3], the default radius.
     */
    private int[] selectedColumns = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter is saved; the rows and page are not, so a recreated screen loads from
        // the first page again.
        outState.putInt("distance", distance);
        outState.putIntArray("selected_columns", selectedColumns);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);
        initData(savedInstanceState);
        initViews();
    }

    /**
     * Must run before initViews, which reads selectedColumns and attaches the adapter built here.
     */
    private void initData(Bundle savedInstanceState) {
        mContext = this;

        if(savedInstanceState != null) {
            distance = savedInstanceState.getInt("distance");
            selectedColumns = savedInstanceState.getIntArray("selected_columns");
        } else {
            distance = 10000;
            selectedColumns = new int[] { 3 };
        }

        entities = new ArrayList<>();
        adapter = new NearPeopleAdapter(mContext, entities);
        adapter.setListener(this);
    }

    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);

        filterDialog = new PopupPanel(mContext);
        filterDialog.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onTagSelected(View tagView, int group, int row) {
                // The tag's key is the radius written as text when the tags are built below, so
                // parsing it gives back meters, e.g. "5000" becomes 5000.
                Tag tag = filterDialog.getSelectedItem(group);
                if(tag != null) {
                    distance = Integer.parseInt(tag.getKey());
                } else {
                    distance = distances[3];
                }
                filterDialog.dismiss();
                // autoRefresh goes through onRefreshBegin, which asks for page 1, so the new
                // radius starts from the first page.
                refreshLayout.autoRefresh();
            }
        });
        filterDialog.setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose() {
                // Keeps the panel's current selection so onSaveInstanceState stores what the user
                // last saw.
                selectedColumns = filterDialog.getSelection();
            }
        });

        // The panel takes one list of tags per group; there is a single group, for distance.
        List[] items = new List[] {
                new ArrayList()
        };

        String[] label = mContext.getResources().getStringArray(R.array.distance_label);

        // Fails with an index error if the label array is shorter than distances.
        for(int i = 0, j = distances.length; i < j; i++) {
            items[0].add(new Tag(String.valueOf(distances[i]), label[i]));
        }

        filterDialog.setData(
                new String[]{getString(R.string.distance_label)},
                items);

        // Restores the saved or default selection so the panel opens on the radius in use.
        filterDialog.setSelection(selectedColumns);

        // Shown only while waiting for the first location fix; back cancels it, a touch outside
        // does not.
        progressDialog = new com.alertdialogpro.ProgressDialogPro(mContext);
        progressDialog.setProgressStyle(1);
        progressDialog.setMessage(getString(R.string.near_people_location_address_label));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);

        refreshLayout = (PtrClassicFrameLayout)findViewById(R.id.common_list_activity_list_container);

        PtrHelper.setupHeader(mContext, refreshLayout);

        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always asks for the first page again; page is reset only once it
                // succeeds.
                loadNearPeople(true);
            }
        });

        listView = (GetMoreListView)findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps the stored coordinates and requests the current value of page.
                loadNearPeople(false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setAdapter(adapter);

        // Starts the permission chain, which is the only path to the first load.
        requestLocationPermission();
    }

    @Override
    protected void onDestroy() {
        // Drops the location callback that getLocationPermissionYes may have left on the
        // CacheManager singleton, so it no longer holds or calls into this activity.
        CacheManager.getInstance().setCallback(null);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Asks for a new fix when the screen returns; the coordinates are only taken up by the
        // next refresh.
        CacheManager.getInstance().requestLocation();
    }

    /**
     * refresh=true requests page 1 around fresh coordinates and replaces the rows on success;
     * false appends the next page.
     */
    private void loadNearPeople(final boolean refresh) {
        if(refresh) {
            longitude = CacheManager.getInstance().getLongitude();
            latitude = CacheManager.getInstance().getLatitude();
        }

        NearbyApi.listNearbyUsers(
                0, longitude, latitude, distance,
                refresh ? 1 : page, pageSize, new JsonRequestCallback<List<UserFitStatusStatEntity>>() {

                    @Override
                    public void onStart() {}

                    @Override
                    public List<UserFitStatusStatEntity> parseResponse(
                            boolean fromCache,
                            int statusCode,
                            Map<String, List<String>> responseHeaders,
                            String responseString) {
                        // The body is parsed as a JSON array of entities.
                        return new Gson()
                                .fromJson(responseString, new TypeToken<List<UserFitStatusStatEntity>>(){}.getType());
                    }

                    @Override
                    public void onSuccess(
                            int statusCode,
                            Map<String, List<String>> responseHeaders,
                            List<UserFitStatusStatEntity> values) {
                        // Non-empty reply: a refresh first clears the rows and resets page, then
                        // the rows are appended and page moves on. Example with pageSize 10: a
                        // load-more returning 4 rows appends them, disables auto-load since 4 is
                        // below 10, and advances page.
                        if (values.size() != 0) {
                            if (refresh) {
                                entities.clear();
                                page = 1;
                            }
                            entities.addAll(values);
                            adapter.notifyDataSetChanged();
                            if (values.size() == pageSize) {
                                listView.enableAutoLoad();
                            } else {
                                listView.disableAutoLoad();
                            }
                            page++;
                        } else {
                            // An empty refresh clears the rows so the list's empty view shows; an
                            // empty load-more only stops further auto-loading.
                            if (refresh) {
                                entities.clear();
                                page = 1;
                                adapter.notifyDataSetChanged();
                            } else {
                                listView.disableAutoLoad();
                            }
                        }
                    }

                    @Override
                    public void onError(int statusCode,
                                           Map<String, List<String>> responseHeaders, String msg) {
                        // On error the rows and page are left as they were.
                        Toaster.showError(mContext, statusCode, msg, true);
                    }

                    @Override
                    public void onComplete(
                            boolean fromCache,
                            int statusCode,
                            Map<String, List<String>> responseHeaders,
                            String responseString) {
                        // Ends the indicator that matches the kind of load, the pull header for a
                        // refresh or the list footer for load-more.
                        if(refresh) {
                            refreshLayout.refreshComplete();
                        } else {
                            listView.getMoreComplete();
                        }
                    }

                });
    }

    @Override
    public void onItemClick(UserFitStatusStatEntity entity, View view) {
        AppUtils.openUserSpace(this, entity.getUser_id());
    }

    @Override
    public void onAvatarClick(UserFitStatusStatEntity entity, View view) {
        AppUtils.openUserSpace(this, entity.getUser_id());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        switch (item.getItemId()) {
            case R.id.menu_filter:
                filterDialog.show();
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }

    private void requestLocationPermission() {
        // Request code 100 ties this request to the methods annotated with @PermissionGranted(100)
        // and @PermissionDenied(100) below.
        PermissionHelper.with(this)
                .addRequestCode(100)
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        // Passes the system's permission result on to PermissionHelper, the same helper that sent
        // request 100.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permission, grantResult);
    }

    @PermissionGranted(100)
    private void getLocationPermissionYes() {
        // With a fix already cached the refresh runs 50 ms later; otherwise it waits for the
        // location callback.
        if(CacheManager.getInstance().isLocated()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh();
                }
            }, 50);
        } else {
            // A one-shot callback that hides the progress dialog, unregisters itself, and starts
            // the refresh that reads the new coordinates.
            CacheManager.getInstance().setCallback(new CacheManager.LocationCallback() {
                @Override
                public void onLocation(BDLocation location) {
                    progressDialog.cancel();
                    CacheManager.getInstance().setCallback(null);
                    refreshLayout.autoRefresh();
                }
            });
            // The dialog stays up until the callback cancels it; backing out of it leaves the
            // callback registered.
            progressDialog.show();
            CacheManager.getInstance().requestLocation();
        }
    }

    @PermissionDenied(100)
    private void getLocationPermissionNo() {
        // The screen cannot load without location, so it closes after the toast.
        Toaster.show(getString(R.string.sl_no_location_permission_label));
        finish();
    }

}
