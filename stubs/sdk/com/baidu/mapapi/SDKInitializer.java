// Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry): it keeps the application context,
// which the stand-in geocoder hands to the platform's Geocoder.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    static Context context;

    public static void initialize(Context context) {
        SDKInitializer.context = context.getApplicationContext();
    }

    /** The context given to initialize, null before it. */
    public static Context getContext() {
        return context;
    }
}
