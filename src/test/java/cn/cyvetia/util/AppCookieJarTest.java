/*
 * Checks the cookie jar that CookieStore hands the HTTP client. Cookies saved under the same name
 * for two hosts stay apart, and a request loads only its own host's cookie. A cookie past its
 * expiry is neither loaded nor kept in PersistentCookieStore.
 */
package cn.cyvetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.cyvetia.api.CookieStore;
import cn.cyvetia.config.StoragePaths;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppCookieJarTest {

    /** The HTTP client's jar keeps the session cookie per domain and drops it from the store once expired. */
    @Test
    public void sessionCookieIsKeptPerDomainAndDroppedOnceExpired() throws Exception {
        // StoragePaths is given the application before CookieStore is first used.
        StoragePaths.setContext(RuntimeEnvironment.getApplication());
        CookieJar jar = CookieStore.getInstance().getCookieJar();
        HttpUrl api = HttpUrl.parse("https://api.app.example/api/login");
        HttpUrl other = HttpUrl.parse("https://m.other.example/");
        jar.saveFromResponse(api, Collections.singletonList(Cookie.parse(api, "api_funfitness=t1; Path=/; Max-Age=3600")));
        jar.saveFromResponse(other, Collections.singletonList(Cookie.parse(other, "api_funfitness=t2; Path=/; Max-Age=3600")));

        // A different path on the api host still receives t1 because it was saved with Path=/.
        List<Cookie> sent = jar.loadForRequest(HttpUrl.parse("https://api.app.example/api/user_info/7"));
        assertEquals(1, sent.size());
        assertEquals("t1", sent.get(0).value());

        // Same name, host and path as t1, so it replaces t1, and it expires 300 ms from now.
        Cookie shortLived = new Cookie.Builder().name("api_funfitness").value("t3").hostOnlyDomain("api.app.example")
                .path("/").expiresAt(System.currentTimeMillis() + 300).build();
        jar.saveFromResponse(api, Collections.singletonList(shortLived));
        // Sleeping 400 ms carries the clock past the 300 ms expiry.
        Thread.sleep(400);
        assertTrue(jar.loadForRequest(api).isEmpty());
        // A fresh PersistentCookieStore reads nothing for the api host either, so the expired
        // cookie is gone from storage, not just left out of the load.
        assertTrue(new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies(api).isEmpty());
        // The other host's t2 is untouched by the replacement and expiry on the api host.
        assertEquals("t2", jar.loadForRequest(other).get(0).value());
    }
}
