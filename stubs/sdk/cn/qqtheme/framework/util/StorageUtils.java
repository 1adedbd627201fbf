// Stand-in for AndroidPicker's StorageUtils (not served by any registry): the root path of the platform's
// external storage.
package cn.qqtheme.framework.util;

import android.os.Environment;

public class StorageUtils {

    public static String getExternalRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
