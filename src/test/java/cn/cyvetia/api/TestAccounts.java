package cn.cyvetia.api;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import standin.server.Main;
import standin.server.Store;

/** Test data: accounts made on the stand-in API with the app's own cookie store, so the app holds their session. */
public final class TestAccounts {

    /** Registers the phone with the SMS code the stand-in sent; returns the register answer (the user's JSON). */
    public static String signUp(Main server, String phone, String password) throws Exception {
        OkHttpClient http = new OkHttpClient.Builder().cookieJar(CookieStore.getInstance().getCookieJar()).build();
        get(http, server.apiUrl + "/api/smscode?phone=" + phone);
        String code = Store.s(server.store.first("smscodes", "phone", phone), "code");
        return get(http, server.apiUrl + "/api/register?phone=" + phone + "&code=" + code + "&password=" + password);
    }

    private static String get(OkHttpClient http, String url) throws Exception {
        return http.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }
}
