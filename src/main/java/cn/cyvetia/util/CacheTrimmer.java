package cn.cyvetia.util;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Frees memory held by the image loader's memory cache. Each trimCache() drops half of the
 * images it holds, so AppUtils.trimCacheByMemory frees more the less memory is left.
 */
public class CacheTrimmer {
    private static final CacheTrimmer instance = new CacheTrimmer();

    public static CacheTrimmer getInstance() {
        return instance;
    }

    public void trimCache() {
        if (!ImageLoader.getInstance().isInited()) {
            return;
        }
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        List<String> keys = new ArrayList<>(cache.keys());
        for (int i = 0; i < (keys.size() + 1) / 2; i++) {
            cache.remove(keys.get(i));
        }
    }
}
