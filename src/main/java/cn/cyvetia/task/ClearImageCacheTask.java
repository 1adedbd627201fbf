package cn.cyvetia.task;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Empties the image loader's memory and disk caches (settings: clear image cache).
 */
public class ClearImageCacheTask implements Runnable {

    @Override
    public void run() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
    }
}
