/*
 * Uncaught-exception handler that builds a plain-text report from OS version, app version, build
 * info, memory info, stack trace and a UTC timestamp, then prints it and writes it with
 * LogReporter. It keeps the handler that was the default when the singleton was first built. It
 * passes the crash to that handler when its own process appears in the running-process list, and
 * otherwise ends the process with ProcessUtils.exit. Creating it does not install it; it acts only
 * after being set as an uncaught-exception handler.
 */
package cn.cyvetia.api;

import android.app.ActivityManager;
import android.content.Context;

import com.mivolia.base.util.AppVersion;
import com.mivolia.base.util.DateUtils;
import com.mivolia.base.util.DeviceInfo;
import com.mivolia.base.util.ProcessUtils;

import java.util.List;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static CrashReporter instance = null;
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private Context context = null;

    private CrashReporter(Context context) {
        this.context = context;
        // Captured here, before this object can be installed as the default. Delegating to it
        // therefore reaches the earlier handler rather than this one.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    /**
     * 收集设备与异常信息并写入日志，然后交给默认处理器或退出程序
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean runInBackground = false;

        String osVersion = DeviceInfo.getOsVersion();
        String version = AppVersion.getVersionName(context);
        String hardwareInfo = DeviceInfo.getBuildInfo();
        String memoryInfo = DeviceInfo.getMemoryInfo(context);
        String stackTrace = DeviceInfo.getStackTrace(ex);
        String timestamp = DateUtils.formatNowUtc("yyyy-MM-dd HH:mm:ss");

        // Null parts become empty strings so the report shows an empty section. memoryInfo and
        // stackTrace are appended as returned.
        if (osVersion == null) {
            osVersion = "";
        }

        if (version == null) {
            version = "";
        }

        if (hardwareInfo == null) {
            hardwareInfo = "";
        }

        StringBuilder error = new StringBuilder();
        error.append("系统版本:\n" + osVersion + "\n\n");
        error.append("程序版本:\n" + version + "\n\n");
        error.append("硬件信息:\n" + hardwareInfo + "\n");
        error.append("内存信息:\n" + memoryInfo + "\n");
        error.append("错误信息:\n" + stackTrace + "\n");
        error.append("时间:\n" + timestamp + "\n\n");

        // 检测当前进程是否仍在运行进程列表中
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
        // When the process list is null or has no match, runInBackground stays false and the
        // process is exited directly.
        if (appProcesses != null) {
            int pid = android.os.Process.myPid();
            String currentProcessNama = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // A match needs both this pid and a process name equal to the package name,
                // ignoring case. A process running under a different name never matches.
                if (pid == appProcess.pid && currentProcessNama.equalsIgnoreCase(appProcess.processName)) {
                    runInBackground = true;
                    break;
                }
            }
        }

        // 记录错误
        System.out.println(error);
        // The same report text goes both to standard output and to LogReporter before the process
        // ends.
        LogReporter.writeLog(error.toString());

        // 关闭程序
        if (runInBackground) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            ProcessUtils.exit();
        }
    }
}
