/*
 * Location requests. updateUserGps reports the user's longitude, latitude and address together
 * with fitItemId, and returns a Call handle from putCallApi. listNearbyUsers queries nearby users
 * by position, distance and page through getApi, and returns a task id.
 */
package cn.cyvetia.api;

import okhttp3.Call;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class NearbyApi {
    /**
     * Sent as fit_item by updateUserGps. It is static and volatile, so every caller in the process
     * shares the same value.
     */
    private static volatile int fitItemId = 0;

    /**
     * 请求更新当前用户的GPS地址信息
     */
    public static <T extends Object> Call updateUserGps(double gpsLon,
                                                                 double gpsLat, String address,
                                                                 JsonRequestCallback<T> callback) {
        Map<String, String> requestParams = new HashMap<String, String>();
        // The stored fitItemId is sent, whereas listNearbyUsers takes fit_item as an argument.
        requestParams.put("fit_item", String.valueOf(fitItemId));
        requestParams.put("longitude", String.valueOf(gpsLon));
        requestParams.put("latitude", String.valueOf(gpsLat));
        requestParams.put("address", address);
        // Returns a handle from putCallApi rather than a long id like the other calls.
        return HttpClient.getInstance().putCallApi("user_gps", requestParams, null, callback);
    }

    /**
     * 查询附近的用户
     */
    public static <T extends Object> long listNearbyUsers(int fitItem, double longitude,
                                                          double latitude, int distance,
                                                          int page, int rows,
                                                          JsonRequestCallback<T> callback) {
        Map<String, String> requestParams = new HashMap<String, String>();
        // All six values go as decimal strings. The doubles use String.valueOf, so 121.5 is sent
        // as "121.5".
        requestParams.put("fit_item", String.valueOf(fitItem));
        requestParams.put("longitude", String.valueOf(longitude));
        requestParams.put("latitude", String.valueOf(latitude));
        requestParams.put("distance", String.valueOf(distance));
        requestParams.put("page", String.valueOf(page));
        requestParams.put("rows", String.valueOf(rows));
        return HttpClient.getInstance().getApi("nearby_users", requestParams, null, callback);
    }
}
