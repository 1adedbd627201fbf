/*
 * Robolectric tests run the chat connection against a locally started server. The first signs an
 * account up through the app's cookie store, so the session cookie is already there when
 * CoreService connects. It binds the service, takes binder 1 from its binder pool as the chat
 * service and registers a status listener before the service is created. It then waits for the
 * reported status. The second reaches into ChatConnection's socket and races an error raised under
 * the socket's connection lock against a disconnect, requiring both threads to end.
 */
package cn.cyvetia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.aidl.ChatBinderPool;
import cn.cyvetia.chat.aidl.ChatService;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.ph.CoreService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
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
        // Starts the server; signUp reads its apiUrl and looks the SMS code up in its store.
        Main server = Main.start();
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        TestAccounts.signUp(server, "13900000077", "secret77");

        // The status callback can arrive on another thread, so a blocking queue lets the test wait
        // for it with a timeout.
        final BlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
        ServiceController<CoreService> core = Robolectric.buildService(CoreService.class);
        // onBind is called on the built but not yet created service, so the listener below is in
        // place before create starts any connecting.
        ChatService chat = ChatService.ChatServiceStub.asInterface(
                ChatBinderPool.ChatBinderPoolStub.asInterface(core.get().onBind(new Intent())).getBinder(1));
        // Only onAuthorizeFailed records anything. If a success or timeout arrives instead, the
        // queue stays empty, poll returns null after 20 seconds and the equality check fails.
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

    /**
     * The socket's reading thread reports an error while it holds the socket's lock, and onError
     * disconnects. A disconnect on the main thread at that moment and the error's both end; they
     * used to wait for each other's lock for good.
     */
    @Test
    public void anErrorDuringADisconnectLetsBothEnd() throws Exception {
        Main.start();
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        final ChatConnection chat = ChatConnection.getInstance();
        chat.connect();
        // The socket field is private, so reflection is the only way this test can reach the
        // WebSocketClient.
        Field field = ChatConnection.class.getDeclaredField("socket");
        field.setAccessible(true);
        final WebSocketClient socket = (WebSocketClient) field.get(chat);
        // Polls every 20 ms for up to 10 seconds until the client has a connection object, whose
        // monitor the reader thread must lock.
        for (long end = System.currentTimeMillis() + 10000; socket.getConnection() == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertNotNull(socket.getConnection());
        final CountDownLatch held = new CountDownLatch(1);
        // Plays the socket's reading thread. It takes the connection's monitor, signals that it
        // holds it, and sleeps 300 ms so the disconnect starts meanwhile. It then raises onError
        // while still inside the lock.
        Thread reader = new Thread(() -> {
            synchronized (socket.getConnection()) {
                held.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                socket.onError(new IOException("reset"));
            }
        });
        Thread main = new Thread(chat::disconnect);
        // Daemon threads keep a deadlocked pair from holding the JVM open after the test fails.
        reader.setDaemon(true);
        main.setDaemon(true);
        reader.start();
        // The disconnect starts only once the reader owns the lock, so the two always overlap.
        held.await();
        main.start();
        // Each join waits at most 5 seconds. A thread still alive after that means they are
        // waiting on each other.
        main.join(5000);
        reader.join(5000);
        assertFalse(main.isAlive() || reader.isAlive());
        assertFalse(chat.hasSocket());
    }
}
