/*
 * Holds one AppCookieJar for the process, created together with the singleton in getInstance, and
 * reads or clears the cookies kept for ApiUrls.commonBaseUrl(). getCookieJar hands the jar to an
 * OkHttp client, getSessionCookieString builds the text ChatConnection sends as its login data,
 * and clear is called after a failed QR login.
 */
package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.util.AppCookieJar;
import cn.cyvetia.util.AppUtils;

import java.util.List;

public class CookieStore {
    private static CookieStore instance = null;
    /**
     * Static, but assigned only inside getInstance, so the instance methods see a jar only after
     * that first call.
     */
    private static AppCookieJar cookieJar = null;

    private CookieStore() {
    }

    public static synchronized CookieStore getInstance() {
        if (instance == null) {
            instance = new CookieStore();
            cookieJar = new AppCookieJar();
        }
        return instance;
    }

    /**
     * 获取CookieJar单实例对象
     */
    public okhttp3.CookieJar getCookieJar() {
        return cookieJar;
    }

    public List<okhttp3.Cookie> getCookies() {
        // Asks the jar which cookies it would attach to a request for the common base URL.
        return cookieJar.loadForRequest(okhttp3.HttpUrl.parse(ApiUrls.commonBaseUrl()));
    }

    /**
     * Returns only the first cookie named api_funfitness (case-insensitive) for commonBaseUrl, as
     * "name=value;domain=<domain()>;path=<path()>". It returns "" when there is none, and sendLogin
     * still sends that.
     */
    public String getSessionCookieString() {
        List<okhttp3.Cookie> cookies = getCookies();
        StringBuilder builder = new StringBuilder();
        for (okhttp3.Cookie cookie : cookies) {
            if ("api_funfitness".equalsIgnoreCase(cookie.name())) {
                builder.append(cookie.name()).append("=").append(cookie.value());
                builder.append(";" + "domain=" + cookie.domain());
                builder.append(";" + "path=" + cookie.path());
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Clears cookies in two places: through AppUtils for the app context, and through the jar's
     * own remove for the common base URL.
     */
    public void clear() {
        AppUtils.clearCookies(StoragePaths.getContext());
        cookieJar.remove(okhttp3.HttpUrl.parse(ApiUrls.commonBaseUrl()));
    }
}
