package cn.cyvetia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.aidl.ChatBinderPool;
import cn.cyvetia.chat.aidl.ChatService;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.ph.CoreService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.server.Main;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatConnectionTest {

    /**
     * With the session cookie of a new account in the app's cookie store, the chat service that
     * CoreService hands out connects to the chat server over TLS, logs in and reports status 1.
     */
    @Test
    public void coreServiceLogsInWithTheSessionCookie() throws Exception {
        Main server = Main.start();
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        TestAccounts.signUp(server, "13900000077", "secret77");

        final BlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class);
        ChatService chat = ChatService.ChatServiceStub.asInterface(
                ChatBinderPool.ChatBinderPoolStub.asInterface(core.get().onBind(new Intent())).getBinder(1));
        chat.registerStatusListener(new AuthorizeListener.AuthorizeListenerStub() {
            @Override
            public void onAuthorized() {
            }

            @Override
            public void onAuthorizeFailed(int status) {
                results.add(status);
            }

            @Override
            public void onAuthorizeTimeout() {
            }
        });
        core.create();
        assertEquals(Integer.valueOf(1), results.poll(20, TimeUnit.SECONDS));
        assertTrue(chat.isConnected());
    }
}
