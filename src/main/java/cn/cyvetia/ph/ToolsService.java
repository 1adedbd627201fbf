package cn.cyvetia.ph;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Service of the ":tools" process, started (never bound) by MainService and by that process's
 * MainApplication. While it runs it watches the network and sends CoreService its internal
 * command 1, which connects the chat socket when the network is there and drops it when not.
 */
public class ToolsService extends Service {
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CoreService.sendInternalCommand(1);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
