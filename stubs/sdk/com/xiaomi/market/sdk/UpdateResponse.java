// Stand-in for the Xiaomi market update SDK's UpdateResponse (not served by any registry): an update's
// version, size and notes; the stand-in agent never reports one.
package com.xiaomi.market.sdk;

public class UpdateResponse {

    public String versionName;
    public long apkSize;
    public String updateLog;
}
