/*
 * Exercises HttpClient through its callbacks. Answer records the status and the parsed value or
 * error text delivered to it. Its await polls the main looper until one arrives. The first test
 * calls UserApi against the server from Main.start() once its API table has been loaded. The
 * second uses a bare JDK HttpServer that counts its hits, to show that a repeated get carrying a
 * data-expires header is served from the cache.
 */
package cn.cyvetia.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.net.JsonRequestCallback;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.Main;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {

    /** Records what HttpClient hands to the callback on the main thread. */
    private static class Answer implements JsonRequestCallback<Integer> {
        /**
         * Fields are volatile so values set by a callback are visible to the polling loop in await
         * whichever thread runs it.
         */
        volatile boolean done;
        volatile int status;
        volatile Integer data;
        volatile String error;

        /**
         * The body is parsed as a plain integer; fromCache is ignored, and a non-numeric body
         * would make Integer.valueOf throw.
         */
        public Integer parseResponse(boolean fromCache, int code, Map<String, List<String>> headers, String body) {
            return Integer.valueOf(body);
        }

        public void onStart() {
        }

        public void onSuccess(int code, Map<String, List<String>> headers, Integer value) {
            status = code;
            data = value;
            done = true;
        }

        public void onComplete(boolean ok, int code, Map<String, List<String>> headers, String body) {
        }

        public void onError(int code, Map<String, List<String>> headers, String message) {
            status = code;
            error = message;
            done = true;
        }

        /**
         * Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
         * callbacks posted there run; it returns even if nothing arrived, leaving done false and
         * the caller's assertions to fail.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    /** An api call reaches the server and its parsed answer arrives in onSuccess; an error's JSON text in onError. */
    @Test
    public void answersReachOnSuccessAndErrorTextsReachOnError() throws Exception {
        Main.start();
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        // Polls for up to 10 seconds, 100 rounds of 100 ms, until the API table loaded in the
        // background has an entry for login, since UserApi calls depend on it.
        for (int i = 0; i < 100 && ApiUrls.findApiInfo("login") == null; i++) {
            Thread.sleep(100);
        }

        Answer exists = new Answer();
        UserApi.checkExistence("phone", "13900000001", exists);
        exists.await();
        assertEquals(200, exists.status);
        // The body for this phone parses to 0 through parseResponse.
        assertEquals(Integer.valueOf(0), exists.data);

        Answer login = new Answer();
        UserApi.login("13900000001", "wrong", login);
        login.await();
        assertEquals(400, login.status);
        // onError receives the error text taken from the server's JSON, not the raw body, along
        // with status 400.
        assertEquals("账号或密码错误", login.error);
    }

    /** A get with an api's configured expiry ("data-expires", as getApi sends it) is answered from the cache until then. */
    @Test
    public void answersWithAnExpiryComeFromTheCacheUntilItEnds() throws Exception {
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        AtomicInteger hits = new AtomicInteger();
        // Port 0 on the loopback address lets the system pick a free port, read back when the url
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/count", exchange -> {
            // Each hit answers with its own running count, so the value an Answer gets shows which
            // request reached the server.
            byte[] body = String.valueOf(hits.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/count";
            Answer[] answers = {new Answer(), new Answer()};
            for (Answer answer : answers) {
                // A fresh header map per request, each asking for an expiry of 60, the unit being
                // whatever HttpClient uses.
                Map<String, String> header = new HashMap<>();
                header.put("data-expires", "60");
                HttpClient.getInstance().getWithQuery(url, null, header, answer);
                answer.await();
            }
            // The second answer carries the first response's count of 1 and the server saw only
            // one hit, so the second get was served from the cache.
            assertEquals(Integer.valueOf(1), answers[1].data);
            assertEquals(1, hits.get());
        } finally {
            // The server is stopped in finally so its port and thread are released even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
