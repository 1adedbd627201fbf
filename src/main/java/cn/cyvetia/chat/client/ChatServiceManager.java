/*
 * Keeps one process-wide connection to the core service and exposes the chat service obtained from
 * it. Creating the singleton binds the service. When the service connects, the pool binder's code
 * 1 entry becomes a chat service, a death watch is set on the pool, and the static listener is
 * told. If the service process dies, the references are cleared and binding starts again.
 */
package cn.cyvetia.chat.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.cyvetia.chat.aidl.ChatBinderPool;
import cn.cyvetia.chat.aidl.ChatService;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.ph.CoreService;

public class ChatServiceManager {

    private volatile static ChatServiceManager instance = null;
    private ChatBinderPool service = null;
    private ChatService chatService = null;
    private static ConnectionListener listener = null;

    private ChatServiceManager() {
        bindCoreService();
    }

    /**
     * Double-checked locking on a volatile field creates the instance, and so starts binding, only
     * once.
     */
    public static ChatServiceManager getInstance() {
        if (instance == null) {
            synchronized (ChatServiceManager.class) {
                if (instance == null) {
                    instance = new ChatServiceManager();
                }
            }
        }

        return instance;
    }

    private void bindCoreService() {
        Intent intent = new Intent(StoragePaths.getContext(), CoreService.class);
        StoragePaths.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Any exception in either callback is caught and dropped, so a failure in getBinder or
     * linkToDeath leaves the listener without onConnected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                if (listener != null) {
                    listener.onDisconnect();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ChatBinderPool.ChatBinderPoolStub.asInterface(binder);
            try {
                // Code 1 must match the case in ChatServiceBridge.getBinder below.
                chatService = ChatServiceStubImpl.asInterface(service.getBinder(1));
                service.asBinder().linkToDeath(deathRecipient, 0);

                if (listener != null) {
                    listener.onConnected();
                }
            } catch (Exception e) {
            }
        }
    };

    // Drops the dead binders and binds to the service again.
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            service.asBinder().unlinkToDeath(deathRecipient, 0);
            chatService = null;
            service = null;

            bindCoreService();
        }
    };

    /**
     * The listener is static, so it can be set before getInstance, and a later call replaces the
     * earlier one.
     */
    public static void setListener(ConnectionListener listener) {
        ChatServiceManager.listener = listener;
    }

    public interface ConnectionListener {
        void onDisconnect();

        void onConnected();
    }

    /**
     * Returns null until the connection callback has run and again after the binder dies, so
     * callers must check it.
     */
    public ChatService getChatService() {
        return chatService;
    }

    public static class ChatServiceBridge extends ChatBinderPool.ChatBinderPoolStub {

        // Code 1 hands out the chat service binder; other codes give null.
        @Override
        public IBinder getBinder(int binderCode) {
            IBinder binder = null;
            switch (binderCode) {
                case 1:
                    binder = new ChatServiceStubImpl();
                    break;
            }

            return binder;
        }
    }
}
