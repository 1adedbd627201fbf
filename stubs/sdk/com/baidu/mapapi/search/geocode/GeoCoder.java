// Stand-in for the Baidu map SDK's GeoCoder (not served by any registry): a reverse geocode answers the places
// that the platform's Geocoder finds at the point (none: RESULT_NOT_FOUND), looked up off the main thread and
// reported through the listener on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers reverse geocodes from the platform Geocoder rather than the Baidu service; each call
 * starts its own thread and posts one result to the main thread.
 */
public class GeoCoder {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                Context context = SDKInitializer.getContext();
                if (context != null && option.location != null && Geocoder.isPresent()) {
                    try {
                        // At most 10 addresses are asked for; an IOException or a missing context,
                        // point or Geocoder leaves the list empty, so the answer is
                        // RESULT_NOT_FOUND.
                        List<Address> found = new Geocoder(context).getFromLocation(option.location.latitude,
                                option.location.longitude, 10);
                        for (Address address : found == null ? new ArrayList<Address>() : found) {
                            PoiInfo place = new PoiInfo();
                            place.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                            place.name = address.getFeatureName() != null ? address.getFeatureName() : place.address;
                            place.location = address.hasLatitude() && address.hasLongitude()
                                    ? new LatLng(address.getLatitude(), address.getLongitude()) : option.location;
                            result.places.add(place);
                        }
                    } catch (IOException e) {
                        // no places: answered as not found
                    }
                }
                result.error = result.places.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                        : SearchResult.ERRORNO.NO_ERROR;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGetReverseGeoCodeResult(result);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    public void destroy() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
