package cn.cyvetia.ph;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service of the ":tools" process, started (never bound) by MainService and by that process's
 * MainApplication. Nothing in the app gives it work; it keeps the process running.
 */
public class ToolsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
