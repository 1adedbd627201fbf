package cn.cyvetia.util;

import cn.cyvetia.config.StoragePaths;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The OkHttp cookie jar of the app's HTTP client. Cookies are kept in PersistentCookieStore, so
 * the login session outlives the process and reaches the chat process too.
 */
public class AppCookieJar implements CookieJar {
    private final PersistentCookieStore store = new PersistentCookieStore(StoragePaths.getContext());

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            store.saveCookie(cookie);
        }
    }

    /**
     * Returns the stored cookies that match the url. An expired one is dropped from the store
     * (saveCookie deletes expired cookies) and not returned.
     */
    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : store.getCookies(url)) {
            if (store.isExpired(cookie)) {
                store.saveCookie(cookie);
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    public void remove(HttpUrl url) {
        store.removeCookies(url);
    }
}
