// Stand-in for the Xiaomi market update SDK's XiaomiUpdateListener (not served by any registry).
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int status, UpdateResponse response);
}
