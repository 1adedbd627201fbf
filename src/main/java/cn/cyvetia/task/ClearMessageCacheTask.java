package cn.cyvetia.task;

import cn.cyvetia.api.DataRepository;

/**
 * Deletes the stored chat files (settings: clear message cache).
 */
public class ClearMessageCacheTask implements Runnable {

    @Override
    public void run() {
        DataRepository.getInstance().clearCache();
    }
}
