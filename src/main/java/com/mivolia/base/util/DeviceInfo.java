/*
 * Gathers device and runtime details as plain text: the API level and release string from
 * Build.VERSION, a throwable's stack trace, every field declared on Build, and memory figures from
 * ActivityManager. The text builders append name=value or label:value lines, each ending in a
 * newline.
 */
package com.mivolia.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class DeviceInfo {

    /**
     * 获取sdk版本号，如：<br>
     * Android 4.0.3 = 15<br>
     * Android 4.0 = 14<br>
     * Android 3.0 = 11<br>
     * Android 2.3.5 = 10<br>
     * Android 2.3.3 = 10<br>
     * Android 2.3 = 9<br>
     * Android 2.2.3 = 8<br>
     * Android 2.2 = 8<br>
     * Android 2.1.3 = 7
     * 
     * @return 系统API Level
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // @formatter:off
    /**
     * 获取操作系统版本<br>
     * 如：<br>
     * Android 4.0.3 = "4.0.3"<br>
     * Android 4.0 = "4.0"<br>
     * Android 3.0 = "3.0"<br>
     * Android 2.3.5 = "2.3.5"<br>
     * 
     * @return 系统版本
     */
    // @formatter:on
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getStackTrace(Throwable e) {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        printWriter.close();
        return writer.toString();
    }

    /**
     * 获取硬件信息<br>
     * 包括硬件名，产品号，序列号等
     * 
     * @return 硬件信息
     */
    public static String getBuildInfo() {
        String info = null;
        StringBuffer sb = null;

        sb = new StringBuffer();
        try {
            // Reads static fields by reflection, so the list follows whatever fields the
            // platform's Build class declares.
            for (Field f : Build.class.getDeclaredFields()) {
                f.setAccessible(true);
                sb.append(f.getName()).append("=").append(f.get(null).toString());
                sb.append("\n");
            }
        } catch (Exception e) {
            // Any exception, including toString on a field whose value is null, discards the
            // partial text and returns null.
            return info;
        }
        info = sb.toString();
        return info;
    }

    /**
     * 内存信息
     */
    public static String getMemoryInfo(Context context) {
        StringBuffer sb = new StringBuffer();
        ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // totalMem is read by reflection and only on API 16 or later; if the lookup fails, the
        // total line is simply left out.
        if (getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = mi.getClass().getDeclaredField("totalMem");
                field.setAccessible(true);

                long totalMem = field.getLong(mi);

                // Shifting right by 10 divides by 1024, giving kilobytes: 2147483648 bytes prints
                // as 2097152K.
                sb.append("Total Memory:").append(totalMem >> 10).append("K\n");
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }

        }

        sb.append("Available Memory:").append(mi.availMem >> 10).append("K\n");
        sb.append("In Low Memory Situation:").append(mi.lowMemory).append("\n");

        return sb.toString();
    }

}
