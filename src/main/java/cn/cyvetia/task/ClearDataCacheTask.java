package cn.cyvetia.task;

import cn.cyvetia.util.HttpClient;

/**
 * Empties the HTTP response cache (settings: clear data cache).
 */
public class ClearDataCacheTask implements Runnable {

    @Override
    public void run() {
        HttpClient.getInstance().clearCache();
    }
}
