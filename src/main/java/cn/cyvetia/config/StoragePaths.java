/*
 * Resolves and caches the app's working directories and a device description string. The root and
 * cache directories sit under a cyvetia folder on external storage when it is mounted and write
 * permission is held; otherwise they use the app's internal files and cache directories. The other
 * getters build subfolders beneath one of these two and create them on first request. setContext
 * must run before any getter, since the getters read the stored context. Each path is decided once
 * and then cached, so granting permission later does not move directories that were already
 * resolved.
 */
package cn.cyvetia.config;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.mivolia.base.util.AppVersion;
import com.mivolia.base.util.PermissionUtils;
import com.mivolia.base.util.StorageUtils;

import java.io.File;

public class StoragePaths {
    public static int processType = 1;
    public static volatile boolean enabled = true;

    private static String deviceInfo = null;
    private static Context mContext = null;
    private static String rootDir;
    private static String cacheDir;
    private static String imageDir;
    private static String breakpointDirCache;
    private static String logDir;
    private static String breakpointDir;
    private static String filesDir;
    private static String configDir;

    /**
     * Keeps the application context, so the static field does not hold on to the component that
     * was passed in.
     */
    public static void setContext(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static Context getContext()
    {
        return mContext;
    }

    public static String getRootDir()
    {
        if(rootDir == null)
        {
            if(StorageUtils.isExternalStorageMounted() && PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The external root is the external storage directory plus cyvetia, created
                // together with any missing parent folders.
                rootDir = Environment.getExternalStorageDirectory() + File.separator + "cyvetia";
                File dir = new File(rootDir);
                if(!dir.exists()){
                    dir.mkdirs();
                }
            }
            else
            {
                rootDir = mContext.getFilesDir().getAbsolutePath();
            }
        }
        return rootDir;
    }

    public static String getCacheDir()
    {
        if(cacheDir == null)
        {
            if(StorageUtils.isExternalStorageMounted() && PermissionUtils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                cacheDir = Environment.getExternalStorageDirectory() + File.separator + "cyvetia" + File.separator + "cache";
                File dir = new File(cacheDir);
                if(!dir.exists()){
                    dir.mkdirs();
                }
            }
            else
            {
                cacheDir = mContext.getCacheDir().getAbsolutePath();
            }
        }
        return cacheDir;
    }

    public static String getImageDir(){
        if(imageDir == null){
            // Images and the HTTP cache live under the cache directory, so they follow
            // getCacheDir's choice between external and internal storage.
            imageDir = getCacheDir() + File.separator + "images";
            File dir = new File(imageDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }

        return imageDir;
    }

    public static String getHttpCacheDir(){
        if(breakpointDirCache == null){
            breakpointDirCache = getCacheDir() + File.separator + "http";
            File dir = new File(breakpointDirCache);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }

        return breakpointDirCache;
    }

    public static String getLogDir(){
        if(logDir == null){
            // Logs, breakpoints, files and configs live under the root directory instead, for
            // example the root followed by logs.
            logDir = getRootDir() + File.separator + "logs";
            File dir = new File(logDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }

        return logDir;
    }

    public static String getBreakpointDir(){
        if(breakpointDir == null){
            breakpointDir = getRootDir() + File.separator + "breakpoints";
            File dir = new File(breakpointDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }

        return breakpointDir;
    }

    public static String getFilesDir(){
        if(filesDir == null){
            filesDir = getRootDir() + File.separator + "files";
            File dir = new File(filesDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }

        return filesDir;
    }

    public static String getConfigDir(){
        if(configDir == null){
            configDir = getRootDir() + File.separator + "configs";
            File dir = new File(configDir);
            if(!dir.exists()){
                dir.mkdirs();
            }
        }
        return configDir;
    }

    /**
     * Joins fields with semicolons in this order: two fixed fields, the version name, width and
     * height in pixels, density, and densityDpi. For example, version name V on a 1080x1920 screen
     * with density 3.0 and 480 dpi gives "0;ph;V;1080;1920;3.0;480".
     */
    public static String getDeviceInfo()
    {
        if(deviceInfo == null)
        {
            String version = AppVersion.getVersionName(mContext);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            StringBuilder sb = new StringBuilder();
            sb.append("0;");
            sb.append("ph;");
            sb.append(version);
            sb.append(";");
            sb.append(dm.widthPixels);
            sb.append(";");
            sb.append(dm.heightPixels);
            sb.append(";");
            sb.append(dm.density);
            sb.append(";");
            sb.append(dm.densityDpi);

            // The string is built only once, so display changes made afterwards are not reflected.
            deviceInfo = sb.toString();
        }
        return deviceInfo;
    }
}
