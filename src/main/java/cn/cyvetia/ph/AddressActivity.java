/*
 * Lets the user pick a place and returns it to the caller as the activity result. The place is
 * either one near the cached location or one found by a keyword search in the cached city. A
 * pull-to-refresh, started by the search button or after location permission is granted, resets
 * paging and captures the keyword. If no location is cached yet, it requests one first and
 * searches from the location callback. searchAddress chooses reverse geocoding for an empty
 * keyword and a paged city search otherwise. The matching listener ends the refresh or load-more
 * spinner according to isRefresh and rebuilds poiEntities. On back, the selected entry is turned
 * into result extras.
 */
package cn.cyvetia.ph;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.mivolia.permission.PermissionDenied;
import cn.mivolia.permission.PermissionGranted;
import cn.mivolia.permission.PermissionHelper;
import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.adapter.PoiListAdapter;
import cn.cyvetia.api.CacheManager;
import cn.cyvetia.entities.PoiEntity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends BaseActivity {

    /**
     * Set to this in initData and used for the adapter and the header setup.
     */
    private Context mContext = null;

    private EditText searchEditText = null;
    private ProgressButton searchButton = null;
    private PtrClassicFrameLayout listContainer = null;
    private GetMoreListView poiListView = null;

    private PoiSearch poiSearch = null;
    private GeoCoder geoCoder = null;
    /**
     * The list handed to PoiListAdapter; both result listeners change it in place and then call
     * notifyDataSetChanged.
     */
    private List<PoiEntity> poiEntities = null;
    private PoiListAdapter poiAdapter = null;

    // 是否需要地址
    private boolean needAddress = true;
    /**
     * Placeholder row put first in the list when needAddress is false. onBackPressed recognizes it
     * by identity (==), not by its name, so a search result with the same name is not treated as
     * it.
     */
    private PoiEntity hiddenAddressEntity = new PoiEntity("不显示", null, 0.0d, 0.0d);

    // 分页相关
    private int currentPage = 0;
    /**
     * Keyword results per page; a page of exactly 30 enables auto load-more, and a shorter page
     * disables it.
     */
    private int pageCapacity = 30;
    /**
     * Tells the listeners whether to end pull-to-refresh or load-more, and whether keyword results
     * replace the list or are appended to it.
     */
    private boolean isRefresh = true;
    /**
     * Search box text read when the last refresh began; every search, load-more included, uses it.
     */
    private String keyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_activity);
        initData();
        initViews();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        needAddress = intent.getBooleanExtra("need_address", true);
        poiEntities = new ArrayList<PoiEntity>();
        poiAdapter = new PoiListAdapter(mContext, poiEntities);
        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(poiSearchListener);
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
    }

    private void initViews() {
        initToolbar(R.id.address_activity_toolbar);
        searchEditText = (EditText) findViewById(R.id.address_activity_text);
        searchButton = (ProgressButton) findViewById(R.id.address_activity_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes through autoRefresh instead of calling searchAddress, so the
                // page, flag and keyword reset in onRefreshBegin always runs first.
                listContainer.autoRefresh();
            }
        });
        listContainer = (PtrClassicFrameLayout) findViewById(R.id.address_activity_list_container);
        PtrHelper.setupHeader(mContext, listContainer);
        listContainer.setPtrHandler(new in.srain.cube.views.ptr.PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                currentPage = 1;
                isRefresh = true;
                keyword = searchEditText.getText().toString();
                // With a cached location the search starts at once. Otherwise locationListener is
                // registered and a location requested, and that callback runs searchAddress.
                if (CacheManager.getInstance().isLocated()) {
                    searchAddress();
                } else {
                    // 先刷新位置
                    CacheManager.getInstance().setCallback(locationListener);
                    CacheManager.getInstance().requestLocation();
                }
            }
        });
        poiListView = (GetMoreListView) findViewById(R.id.address_activity_list);
        poiListView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more changes only the flag; page and keyword stay as the last refresh and
                // successful pages left them.
                isRefresh = false;
                searchAddress();
            }
        });
        poiListView.setEmptyView(findViewById(R.id.address_activity_empty));
        poiListView.setOnItemClickListener(itemClickListener);
        poiListView.setAdapter(poiAdapter);
        // The first search is started from the permission grant handler, not from here.
        requestLocationPermission();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Asks for a fresh location whenever the activity returns to the foreground; no callback
        // is set here, so no search follows from it.
        CacheManager.getInstance().requestLocation();
    }

    @Override
    protected void onDestroy() {
        // The callback is cleared so CacheManager does not call searchAddress on a destroyed
        // activity; both search objects are then destroyed.
        CacheManager.getInstance().setCallback(null);
        geoCoder.destroy();
        poiSearch.destroy();
        super.onDestroy();
    }

    private void searchAddress() {
        // Uses the keyword of the last refresh, so load-more stays on that query even if the box
        // has been edited since.
        if (TextUtils.isEmpty(keyword)) {
            // An empty keyword lists places around the cached latitude and longitude.
            ReverseGeoCodeOption option = new ReverseGeoCodeOption();
            option.location(new LatLng(CacheManager.getInstance().getLatitude(), CacheManager.getInstance().getLongitude()));
            geoCoder.reverseGeoCode(option);
        } else {
            // Keyword search is limited to the cached city and fetches page currentPage of
            // pageCapacity results.
            PoiCitySearchOption option = new PoiCitySearchOption();
            option.city(CacheManager.getInstance().getCity());
            option.keyword(keyword);
            option.pageCapacity(pageCapacity);
            option.pageNum(currentPage);
            poiSearch.searchInCity(option);
        }
        // The loading state is set after the request is sent; both result listeners return the
        // button to its normal state.
        searchButton.showLoadingState();
    }

    @Override
    public void onBackPressed() {
        // Null when no row is selected, which yields RESULT_CANCELED.
        PoiEntity entity = poiAdapter.getSelectedPoi();
        if (entity != null) {
            String name = entity.getName();
            String address = AppUtils.buildLocationPrefix(name);

            // 判断是否是不显示地址
            if (!needAddress && hiddenAddressEntity == entity) {
                name = "";
                address = "";
            }
            Intent intent = new Intent();
            intent.putExtra("name", name);
            intent.putExtra("address", address);
            // Only reverse-geocoded entries have coordinates set in this class; keyword-search
            // entries are built without them.
            intent.putExtra("longitude", entity.getLongitude());
            intent.putExtra("latitude", entity.getLatitude());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * 请求定位权限
     */
    private void requestLocationPermission() {
        // Request code 100 ties this request to the @PermissionGranted(100) and
        // @PermissionDenied(100) handlers below.
        PermissionHelper.with(this).addRequestCode(100)
                .permissions(Manifest.permission.ACCESS_FINE_LOCATION).send();
    }

    /**
     * permission callback
     *
     * @param requestCode  request code
     * @param permissions  permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result so PermissionHelper can run the handler annotated with the
        // matching code.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * permission callback
     */
    @PermissionGranted(100)
    private void getLocationPermissionYes() {
        // The first refresh is posted 50 ms later on a new Handler instead of being started inside
        // the permission callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listContainer.autoRefresh();
            }
        }, 50);
    }

    /**
     * permission callback
     */
    @PermissionDenied(100)
    private void getLocationPermissionNo() {
        // Without location permission the screen cannot search, so it shows a message and closes
        // without setting a result.
        Toaster.showLong(getString(R.string.sl_no_location_permission_label));
        finish();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selection is kept by row position in the adapter; the redraw shows the new
            // selection.
            poiAdapter.setSelectedPosition(position);
            poiAdapter.notifyDataSetChanged();
        }
    };

    private CacheManager.LocationCallback locationListener = new CacheManager.LocationCallback() {
        @Override
        public void onLocation(BDLocation bdLocation) {
            // The callback is one-shot: it is cleared before searching, so later location updates,
            // such as the one from onRestart, do not start another search.
            CacheManager.getInstance().setCallback(null);
            searchAddress();
        }
    };

    OnGetPoiSearchResultListener poiSearchListener = new OnGetPoiSearchResultListener() {

        public void onGetPoiResult(PoiResult result) {
            try {
                // Both the button and the active spinner are reset before the result is checked,
                // so they stop even on errors.
                searchButton.showNormalState();
                if (isRefresh) {
                    listContainer.refreshComplete();
                } else {
                    poiListView.getMoreComplete();
                }
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // A page number past the total page count adds nothing; on refresh it leaves
                    // an empty list.
                    if (currentPage <= result.getTotalPageNum()) {
                        if (isRefresh) {
                            // A refresh replaces the list, and the placeholder row is added again
                            // as the first entry.
                            poiEntities.clear();
                            // 如果不需要显示地址
                            if (!needAddress) {
                                poiEntities.add(hiddenAddressEntity);
                            }
                        }
                        for (PoiInfo node : result.getAllPoi()) {
                            PoiEntity entity = new PoiEntity();
                            entity.setName(node.name);
                            entity.setAddress(node.address);
                            poiEntities.add(entity);
                        }
                        // Selection is cleared after every page, load-more included, because
                        // positions may refer to new rows.
                        poiAdapter.setSelectedPosition(-1);
                        poiAdapter.notifyDataSetChanged();
                        if (result.getAllPoi().size() == pageCapacity) {
                            poiListView.enableAutoLoad();
                        } else {
                            poiListView.disableAutoLoad();
                        }
                        // 增加页数
                        currentPage++;
                    } else {
                        if (isRefresh) {
                            poiEntities.clear();
                            poiAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Not-found and other errors get different messages, and in both cases the
                    // list is emptied, even when the failed call was a load-more.
                    if (result != null && result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                        Toaster.show(getString(R.string.no_address_error));
                    } else {
                        Toaster.show(getString(R.string.search_address_error));
                    }
                    poiEntities.clear();
                    poiAdapter.setSelectedPosition(-1);
                    poiAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // ignored
            }
        }

        public void onGetPoiDetailResult(PoiDetailResult result) {
            // not used
        }

    };

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

        public void onGetGeoCodeResult(GeoCodeResult result) {
            // not used
        }

        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            try {
                searchButton.showNormalState();
                if (isRefresh) {
                    listContainer.refreshComplete();
                } else {
                    poiListView.getMoreComplete();
                }
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // A reverse-geocode result always replaces the whole list, whatever isRefresh
                    // says.
                    poiEntities.clear();
                    // 如果不需要显示地址
                    if (!needAddress) {
                        poiEntities.add(hiddenAddressEntity);
                    }
                    for (PoiInfo node : result.getPoiList()) {
                        PoiEntity entity = new PoiEntity();
                        entity.setName(node.name);
                        entity.setAddress(node.address);
                        // Unlike keyword results, these entries carry coordinates when the POI
                        // has a location, which onBackPressed returns.
                        if (node.location != null) {
                            entity.setLongitude(node.location.longitude);
                            entity.setLatitude(node.location.latitude);
                        }
                        poiEntities.add(entity);
                    }
                    poiAdapter.setSelectedPosition(-1);
                    poiAdapter.notifyDataSetChanged();
                    // Reverse geocoding returns one batch with no paging here, so load-more is
                    // switched off.
                    poiListView.disableAutoLoad();
                } else {
                    if (result != null && result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                        Toaster.show(getString(R.string.no_address_error));
                    } else {
                        Toaster.show(getString(R.string.search_address_error));
                    }
                    poiEntities.clear();
                    poiAdapter.setSelectedPosition(-1);
                    poiAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // ignored
            }
        }

    };

}
