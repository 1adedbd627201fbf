package cn.cyvetia.api;

import cn.cyvetia.entities.UserEntity;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import standin.server.Main;
import standin.server.Store;

/** Test data: accounts made on the stand-in API with the app's own cookie store, so the app holds their session. */
public final class TestAccounts {

    /** Registers the phone with the SMS code the stand-in sent; returns the register answer (the user's JSON). */
    public static String signUp(Main server, String phone, String password) throws Exception {
        OkHttpClient http = new OkHttpClient.Builder().cookieJar(CookieStore.getInstance().getCookieJar()).build();
        return signUp(http, server, phone, password);
    }

    /** Registers the phone through the client, which keeps the session cookie; returns the register answer. */
    public static String signUp(OkHttpClient http, Main server, String phone, String password) throws Exception {
        get(http, server.apiUrl + "/api/smscode?phone=" + phone);
        String code = Store.s(server.store.first("smscodes", "phone", phone), "code");
        return get(http, server.apiUrl + "/api/register?phone=" + phone + "&code=" + code + "&password=" + password);
    }

    /** Signs the phone up and makes it the app's user, with a username (else the me tab asks for one); returns it. */
    public static UserEntity signIn(Main server, String phone) throws Exception {
        UserEntity user = new Gson().fromJson(signUp(server, phone, "secret12"), UserEntity.class);
        server.store.first("users", "_phone", phone).addProperty("username", "u" + phone);
        UserApi.getInstance().saveUser(user);
        return user;
    }

    /** A client of its own, as another phone would have: the cookies the server sets go to the list. */
    public static OkHttpClient client(final List<Cookie> jar) {
        return new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                jar.addAll(cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return jar;
            }
        }).build();
    }

    private static String get(OkHttpClient http, String url) throws Exception {
        return http.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** Uploads the bytes to the stand-in file host as the signed-in user (as the app does); returns their URL. */
    public static String upload(Main server, String name, byte[] bytes) throws Exception {
        OkHttpClient http = new OkHttpClient.Builder().cookieJar(CookieStore.getInstance().getCookieJar()).build();
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", get(http, server.apiUrl + "/api/upload_token?filename=" + name))
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
                .build();
        String answer = http.newCall(new Request.Builder().url(server.uploadUrl).post(form).build()).execute()
                .body().string();
        return new JsonParser().parse(answer).getAsJsonObject().get("url").getAsString();
    }
}
