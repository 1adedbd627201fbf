package cn.cyvetia.task;

import cn.cyvetia.util.AppUtils;

/**
 * Posted when a screen's fragment stops: trims the memory caches when memory runs low.
 */
public class StopTask implements Runnable {

    @Override
    public void run() {
        AppUtils.trimCacheByMemory();
    }
}
