/*
 * Keeps one process-wide location client that reports a fix every 5000 ms once started, but only
 * if fine location permission is granted. A private listener copies each fix's coordinates and
 * address parts into volatile fields, which the getters read, and sets the located flag. It then
 * passes the raw fix to an optional callback, and when processType is 1 it signals a background
 * handler on every seventh fix. start and requestLocation re-register that listener before
 * starting. stop unregisters it, and clear wipes the stored fix.
 */
package cn.cyvetia.api;

import android.Manifest;
import android.content.Context;

import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.task.AppServices;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mivolia.base.util.PermissionUtils;

/**
 * 定位管理
 */
public class CacheManager {
    /**
     * Built lazily under the class lock in getInstance, so the constructor runs at most once per
     * process.
     */
    private static CacheManager sInstance = null;
    private Context mContext = null;

    private CacheManager(){
        // StoragePaths must already hold a context when getInstance is first called, because the
        // constructor dereferences it right away.
        mContext = StoragePaths.getContext();
        //============百度地图初始化=================
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); //可选，默认gcj02，设置返回的定位结果坐标系
        option.setScanSpan(5000); //可选，默认0，即仅定位一次，设置发起定位请求的间隔，需设置为1000ms以上才有效
        option.setIsNeedAddress(true); //可选，设置是否需要地址信息，默认不需要
        //设置产品线名称
        option.setProdName("cyvetia");

        mLocationClient = new LocationClient(mContext.getApplicationContext());
        mLocationClient.setLocOption(option);
        // Registered here so fixes are stored as soon as start succeeds, with no setup call
        // needed.
        mLocationClient.registerLocationListener(myListener);
    }

    public double getLatitude(){
        return mLatitude;
    }
    public double getLongitude(){
        return mLongitude;
    }
    public String getProvince(){
        return province;
    }
    public String getCity(){
        return city;
    }
    public String getDistrict(){
        return district;
    }
    public String getStreet(){
        return street;
    }
    public boolean isLocated(){return located;}

    public static synchronized CacheManager getInstance(){
        if (sInstance == null){
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    //==================百度地图相关代码===============================
    private LocationClient mLocationClient = null;
    /**
     * These are written on the listener's thread and read by the getters, so they are volatile.
     * Each field is visible on its own, but a reader can still see the latitude of one fix next to
     * the city of the next.
     */
    private volatile double mLatitude = 0.0f;
    private volatile double  mLongitude = 0.0f;
    private volatile float mRadius = 0.0f;
    private volatile float direction = 0.0f;
    private volatile String country = null;
    private volatile String province = null;
    private volatile String city = null;
    private volatile String district = null;
    private volatile String street = null;
    private volatile String addrStr = null;
    private volatile boolean located = false;
    /**
     * Re-registers the listener because stop removes it, unregistering first in case it is still
     * attached. Without ACCESS_FINE_LOCATION granted, this quietly does nothing.
     */
    public void start(){
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.registerLocationListener(myListener);
        if (!mLocationClient.isStarted()) {
            if (PermissionUtils.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                mLocationClient.start();
            }
        }
    }
    /**
     * Starts the client if it is idle, which makes it begin reporting. If it is already running,
     * it asks for one extra fix now. It is a no-op without permission.
     */
    public void requestLocation(){
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.registerLocationListener(myListener);
        if (PermissionUtils.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!mLocationClient.isStarted()) {
                mLocationClient.start();
            } else {
                mLocationClient.requestLocation();
            }
        }
    }
    public boolean isStarted(){
        return mLocationClient.isStarted();
    }
    /**
     * The stored fields keep the last fix after stopping, until clear resets them.
     */
    public void stop(){
        mLocationClient.unRegisterLocationListener(myListener);
        mLocationClient.stop();
    }
    /**
     * Forgets the last fix (the publish screen does this each time it shows), so nothing stale is
     * sent; the running client stores the next fix as it comes.
     */
    public void clear(){
        mLatitude = 0.0f;
        mLongitude = 0.0f;
        mRadius = 0.0f;
        direction = 0.0f;
        country = province = city = district = street = addrStr = null;
        located = false;
    }
    public interface LocationCallback{
        void onLocation(BDLocation location);
    }
    /**
     * Counts fixes toward the next handler signal. Starting at 1, fixes one to six raise it to 7,
     * and the seventh sees 7 > 6, resets it to 1 and sends message 200. At the 5000 ms span, that
     * is about every 35 seconds if fixes arrive on time.
     */
    private int updateCount = 1;
    private BDLocationListener myListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null fix changes nothing and leaves the previous values and located flag in place.
            if (bdLocation != null) {
                mLatitude = bdLocation.getLatitude();    //获取纬度信息
                mLongitude = bdLocation.getLongitude();    //获取经度信息
                mRadius = bdLocation.getRadius();    //获取定位精度，默认值为0.0f
                direction = bdLocation.getDirection();//获取手机方向，【0~360°,手机上面正面朝北为0°】
                country = bdLocation.getCountry(); //国家名字
                province = bdLocation.getProvince();   //省份
                city = bdLocation.getCity();    //城市
                district = bdLocation.getDistrict(); //县
                street = bdLocation.getStreet();    //街道
                addrStr = bdLocation.getAddrStr();    //地址
                located = true;
                // Runs after every field is set, so a callback reading the getters sees this fix
                // unless another fix lands at the same moment.
                if (callback != null) {
                    callback.onLocation(bdLocation);
                }
                // 每隔几次定位通知一次后台处理
                if (StoragePaths.processType == 1) {
                    if (updateCount > 6) {
                        updateCount = 1;
                        AppServices.getInstance().getHandler().obtainMessage(200).sendToTarget();
                    } else {
                        updateCount++;
                    }
                }
            }
        }
    };
    /**
     * Holds only one receiver, since setCallback replaces it; passing null stops forwarding.
     */
    private volatile LocationCallback callback = null;
    public void setCallback(LocationCallback callback){
        this.callback = callback;
    }

}
