/*
 * Background service that runs start-up work, keeps the chat socket in step with network
 * availability, and returns a ChatServiceBridge to every binding client. Other code sends it
 * commands through sendInternalCommand, which starts the service with an integer extra. Command 1
 * connects when the network is up and no socket exists, and disconnects when the network is down.
 */
package cn.cyvetia.ph;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.cyvetia.api.ChatConnection;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.task.AppServices;
import cn.cyvetia.task.DelayedInitTask;
import cn.cyvetia.task.InitTask;

import com.mivolia.base.util.NetworkUtil;

/**
 * Background chat service. It keeps the network connection to the server
 * and hands a ChatServiceBridge to bound clients.
 */
public class CoreService extends Service {
    private Binder binder = new ChatServiceManager.ChatServiceBridge();

    /**
     * Uses the context from StoragePaths, so callers need no Context of their own. Starting a
     * service that is already running just delivers another onStartCommand.
     */
    public static void sendInternalCommand(int which) {
        Intent intent = new Intent(StoragePaths.getContext(), CoreService.class);
        intent.putExtra("service_key_internal", which);
        StoragePaths.getContext().startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // init application when process created
        AppServices.getInstance().getHandler().post(new InitTask());

        // start connection to the server
        if (NetworkUtil.isNetworkAvailable(StoragePaths.getContext())) {
            ChatConnection.getInstance().connect();
        }

        // delayed init application
        AppServices.getInstance().getHandler().postDelayed(new DelayedInitTask(), 5000L);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // -1 is the default when the extra is absent, so an intent without a command does
            // nothing.
            switch (intent.getIntExtra("service_key_internal", -1)) {
                case 1:
                    // connect or disconnect depending on the network state
                    if (NetworkUtil.isNetworkAvailable(StoragePaths.getContext())) {
                        if (!ChatConnection.getInstance().hasSocket()) {
                            ChatConnection.getInstance().connect();
                        }
                    } else {
                        ChatConnection.getInstance().disconnect();
                    }
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // pass a null intent, which the check above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }
}
