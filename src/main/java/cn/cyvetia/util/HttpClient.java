/*
 * Wraps one shared OkHttpClient, set up with a disk cache, a cookie jar and a cache-rewriting
 * interceptor, and offers JSON GET, POST and PUT calls plus file downloads. The async methods
 * build a Request tagged with an id, call the callback's onStart on the caller's thread and
 * enqueue the call. TypedCallback or FileDownloadCallback then reads the reply on OkHttp's thread
 * and posts onComplete, followed by onSuccess or onError, to the main-looper Handler. Ids from
 * getRequest and getWithQuery stay in requestIds until their reply arrives, so cancelAll can
 * cancel them by tag. The putCall and postCall variants run synchronously through handleResponse
 * and invoke the callback on the calling thread. The api-named variants look up a path through
 * ApiUrls and return -1 or null when the name is unknown.
 */
package cn.cyvetia.util;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import cn.cyvetia.api.CookieStore;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.net.RawRequestCallback;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.ph.R;

import com.mivolia.base.util.NetworkUtil;
import com.mivolia.base.util.StringUtils;
import com.mivolia.base.util.UrlUtils.QueryBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class HttpClient {

    /**
     * Created lazily by getInstance. The static interceptor and the nested callbacks hold no
     * reference to the client, so they reach the Handler and the id list through this field.
     */
    private static HttpClient instance = null;
    /**
     * Passed to RequestBody.create, so OkHttp sends it as the Content-Type of POST and PUT bodies;
     * postJson and putJson add no Content-Type header by hand.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Private, so the only client comes from getInstance. The Handler is bound to the main looper,
     * so every runnable the callbacks post runs on the UI thread.
     */
    private HttpClient() {
        OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();
        mBuilder.connectTimeout(5, TimeUnit.SECONDS);//设置连接超时时间
        mBuilder.writeTimeout(8, TimeUnit.SECONDS);//设置写的超时时间
        mBuilder.readTimeout(10, TimeUnit.SECONDS);//设置读取超时时间
        mBuilder.followRedirects(true);
        mBuilder.followSslRedirects(true); //重定向
        mBuilder.retryOnConnectionFailure(true); //失败重试
        // As an application interceptor it sees each request before the cache does, so the offline
        // FORCE_CACHE rewrite decides how the cache answers.
        mBuilder.addInterceptor(cacheInterceptor);
        // Also a network interceptor, so the cache stores the Cache-Control that it writes.
        mBuilder.addNetworkInterceptor(cacheInterceptor);
        // The limit is 30 * 1024 * 1024 = 31,457,280 bytes, stored in the HTTP cache directory
        // from StoragePaths.
        mBuilder.cache(new okhttp3.Cache(new File(StoragePaths.getHttpCacheDir()), 30 * 1024 * 1024));
        // Every call reads and saves cookies through the single jar held by CookieStore.
        mBuilder.cookieJar(CookieStore.getInstance().getCookieJar());

        okHttpClient = mBuilder.build();
        mHandler = new Handler(Looper.getMainLooper());
        requestIds = new Vector<Long>();
    }


    /**
     * Synchronized, so two threads calling it at once can't each build a client.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null)
            instance = new HttpClient();
        return instance;
    }


    private static final Interceptor cacheInterceptor =
            new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    boolean netAvailable = NetworkUtil.isNetworkAvailable(StoragePaths.getContext());
                    // Connectivity is read once per pass, so the branch taken after proceed
                    // matches the one taken before it, even if the network changes mid-call.
                    boolean forStash = netAvailable;
                    // Offline, the request is rebuilt with CacheControl.FORCE_CACHE before going on. The no-network
                    // toast is posted to the main-looper Handler so it shows on the main thread,
                    // whichever thread runs this interceptor.
                    if (!netAvailable) {
                        request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
                        getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toaster.show(StoragePaths.getContext().getString(R.string.no_network));
                            }
                        });
                    }

                    Response response = chain.proceed(request);

                    if (forStash) {

                        // A missing data-expires header makes parseInt(null) throw, and a
                        // non-numeric one throws too. Either way the exception is swallowed and
                        // the response keeps the server's own caching headers. Only getApi and
                        // getApiRefresh add the header themselves.
                        try {
                            String expireSeconds = request.header("data-expires");
                            int expires = Integer.parseInt(expireSeconds);
                            response = response.newBuilder()
                                    .header("Cache-Control", "public, max-age=" + expires)
                                    .removeHeader("Pragma")
                                    .build();
                        } catch (Exception ex) {
                            //donothing.
                        }

                    } else {
                        // tolerate 4-weeks stale
                        int maxStale = 60 * 60 * 24 * 28;
                        // 60*60*24*28 = 2,419,200 seconds is written into the response's
                        // Cache-Control next to only-if-cached.
                        response = response.newBuilder()
                                .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                                .removeHeader("Pragma")
                                .build();
                    }

                    return response;
                }
            };

    /**
     * Built once in the constructor. Every request and every cancel goes through its single
     * dispatcher.
     */
    private OkHttpClient okHttpClient = null;
    private Handler mHandler = null;
    /**
     * A Vector, so each add, remove and clear is synchronized on the list. Ids are added on the
     * caller's thread and removed from OkHttp callback threads.
     */
    private Vector<Long> requestIds = null;
    /**
     * incrementAndGet makes the first id 1, so 0 is never a real GET id; TypedCallback uses 0 to
     * mean untracked.
     */
    private AtomicLong requestSequence = new AtomicLong(0);

    /**
     * Empties the whole disk cache. cache() is non-null because the constructor always installs
     * one. An IOException from eviction is ignored.
     */
    public void clearCache() {
        try {
            okHttpClient.cache().evictAll();
        } catch (IOException e) {

        }
    }

    private Handler getHandler() {
        return mHandler;
    }

    /**
     * getRequest and getWithQuery call this before enqueue, so the id is listed before any
     * callback can try to remove it.
     */
    public void addRequestId(long reqId) {
        requestIds.add(reqId);
    }

    /**
     * The long is boxed to Long, so Vector.remove(Object) deletes that value instead of treating
     * it as an index. An id that isn't in the list leaves it unchanged.
     */
    public void removeRequestId(long requestId) {
        requestIds.remove(requestId);
    }

    /**
     * Cancels queued and running calls whose request tag equals tag. Requests here are tagged with
     * a Long, so the tag must be a Long: Long.valueOf(5).equals(Integer.valueOf(5)) is false.
     * putCall and postCall set no tag and are never matched. A null tag does nothing. Enqueued
     * calls that are cancelled end in their callback's onFailure.
     */
    public void cancelByTag(Object tag) {

        if (tag == null) {
            return;
        }

        // Both lists from dispatcher() are scanned while holding the lock of the dispatcher.
        synchronized (okHttpClient.dispatcher()) {
            for (Call call : okHttpClient.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }

            for (Call call : okHttpClient.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }


    public void cancelAll() {
        // Holding the Vector's lock blocks concurrent add and remove while the list is walked. Ids
        // from postJson, putJson and downloadFile are never listed, so this leaves them running.
        // When cancelled calls later reach onFailure, their ids are already cleared, and
        // removeRequestId has no effect.
        synchronized (requestIds) {
            for (Long reqId : requestIds) {
                cancelByTag(reqId);
            }
            requestIds.clear();
        }
    }

    /**
     * Used only for GET ids. POST, PUT and download ids come from System.nanoTime() instead.
     */
    private long nextRequestId() {
        return requestSequence.incrementAndGet();
    }


    public <T> long getRequest(String urlStr, Map<String, String> header, final JsonRequestCallback<T> callback) {

        final long requestId = nextRequestId();
        Request.Builder requestBuilder = new Request.Builder();

        // Two header names are control flags. With a network, data-refresh sets no-cache, so the
        // cache must check with the server before reusing a stored reply. Offline it doesn't match
        // and is sent as an ordinary header. data-remove-tag, whatever its value, marks the
        // request untracked and is not sent. Every other entry is copied as is.
        boolean untracked = false;
        if (header != null) {
            boolean available = NetworkUtil.isNetworkAvailable(StoragePaths.getContext());
            for (Map.Entry<String, String> node : header.entrySet()) {
                if (available && "data-refresh".equalsIgnoreCase(node.getKey())) {
                    requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());
                } else if ("data-remove-tag".equalsIgnoreCase(node.getKey())) {
                    untracked = true;
                } else {
                    requestBuilder.header(node.getKey(), node.getValue());
                }
            }
        }

        // These are set after the caller's headers, and header() replaces any earlier value, so a
        // caller's Charset, Content-type or client-info is overwritten.
        requestBuilder.header("Charset", "utf-8");
        requestBuilder.header("Content-type", "application/json");
        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        // The boxed Long id is the tag that cancelByTag and cancelAll match against.
        requestBuilder.tag(requestId);
        Request request = requestBuilder.build();
        // onStart runs on the caller's thread before the request is queued. An exception from it
        // is swallowed and doesn't stop the request.
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception ignore) {

            }
        }

        if (!untracked) {
            getInstance().addRequestId(requestId);
        }

        Call call = okHttpClient.newCall(request);
        // Untracked requests pass 0, so TypedCallback skips removeRequestId. The tag is set either
        // way, so the returned id still works with cancelByTag.
        call.enqueue(new TypedCallback<T>((untracked) ? 0 : requestId, callback));
        return requestId;
    }


    /**
     * Runs on OkHttp's dispatcher thread. parseResponse runs there too, while onComplete,
     * onSuccess and onError are posted to the main Handler. A requestId of 0 means the id was
     * never listed in requestIds.
     */
    private static class TypedCallback<T> implements Callback {
        private long requestId = 0;
        private JsonRequestCallback<T> callback = null;

        public TypedCallback(long reqId, JsonRequestCallback<T> callback) {
            this.requestId = reqId;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            if (requestId > 0) {
                getInstance().removeRequestId(requestId);
            }

            if (callback != null) {
                final String message = e.getMessage();
                // A null message, or "Socket closed" or "Canceled" in any case (as cancellation
                // gives), posts only onComplete. Other failures also post onError with status 503
                // and empty headers.
                if (message != null && !message.equalsIgnoreCase("Socket closed") && !message.equalsIgnoreCase("Canceled")) {
                    notifyListener(false, 503, new HashMap<String, List<String>>(), message);
                    getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onError(503, new HashMap<String, List<String>>(), message);
                            } catch (Exception ignore) {
                            }
                        }
                    });
                } else {
                    notifyListener(false, 503, new HashMap<String, List<String>>(), message);
                }
            }
        }


        @Override
        public void onResponse(Call call, Response response) {

            if (requestId > 0) {
                getInstance().removeRequestId(requestId);
            }


            ResponseBody responseBody = null;
            try {
                responseBody = response.body();
                // With no callback, the method returns without reading, and the finally still
                // closes the body.
                if (callback == null) {
                    return;
                }

                final Map<String, List<String>> headers = response.headers().toMultimap();
                final int statusCode = response.code();
                boolean success = false;
                try {
                    if (response.isSuccessful()) {
                        success = true;
                    }

                    // Reads the whole body into memory on the worker thread. A read failure jumps
                    // to the catch below.
                    String rawString = responseBody.string();
                    if (success) {
                        // Parsing runs off the UI thread. If parseResponse throws, the catch
                        // reports 417. onComplete is posted before onSuccess, and the main looper
                        // runs them in that order.
                        final T result = callback.parseResponse(success, statusCode, headers, rawString);
                        notifyListener(success, statusCode, headers, rawString);
                        getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callback.onSuccess(statusCode, headers, result);
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    } else {
                        // The error body is read as a JSON string literal: the body "\"token
                        // expired\"" gives the message token expired. An object body such as
                        // {"code":1} makes Gson throw, so the catch reports 417 instead of the
                        // real status.
                        final String message = new Gson().fromJson(rawString, String.class);
                        notifyListener(success, statusCode, headers, message);
                        getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callback.onError(statusCode, headers, message);
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any failure while reading or parsing is reported as 417, still with the real
                    // response headers.
                    final String message = e.getMessage();
                    notifyListener(false, 417, headers, e.getMessage());
                    Handler handler = getInstance().getHandler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onError(417, headers, message);
                            } catch (Exception ignore) {
                            }
                        }
                    });
                }
            } finally {
                // Closing here releases the connection on every path, including the early return
                // for a null callback.
                if (responseBody != null) {
                    try {
                        responseBody.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        /**
         * Posts onComplete only. Callers post onSuccess or onError right after it, so the main
         * thread sees onComplete first.
         */
        private void notifyListener(final boolean success, final int httpStatus, final Map<String, List<String>> headers, final String message) {
            getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onComplete(success, httpStatus, headers, message);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }


    /**
     * Works like getRequest with the same control headers, tagging and tracking, but first turns
     * params into a query string on urlStr.
     */
    public <T> long getWithQuery(String urlStr, Map<String, String> params, Map<String, String> header, final JsonRequestCallback<T> callback) {

        if (params != null && params.size() > 0) {
            // Pairs go into the QueryBuilder in the map's iteration order. The first character of
            // its output is dropped before "?" joins it to the URL. A null or empty map leaves
            // urlStr untouched.
            QueryBuilder queryString = new QueryBuilder();
            for (Map.Entry<String, String> node : params.entrySet()) {
                queryString.appendParam(node.getKey(), node.getValue());
            }
            urlStr += "?" + queryString.toQueryString().substring(1);
        }


        final long requestId = nextRequestId();
        Request.Builder requestBuilder = new Request.Builder();

        boolean untracked = false;

        if (header != null) {
            boolean available = NetworkUtil.isNetworkAvailable(StoragePaths.getContext());
            for (Map.Entry<String, String> node : header.entrySet()) {
                if (available && "data-refresh".equalsIgnoreCase(node.getKey())) {
                    requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());
                } else if ("data-remove-tag".equalsIgnoreCase(node.getKey())) {
                    untracked = true;
                } else {
                    requestBuilder.header(node.getKey(), node.getValue());
                }
            }
        }

        requestBuilder.header("Charset", "utf-8");
        requestBuilder.header("Content-type", "application/json");
        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        requestBuilder.tag(requestId);
        Request request = requestBuilder.build();
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception ignore) {

            }
        }

        if (!untracked) {
            getInstance().addRequestId(requestId);
        }

        Call call = okHttpClient.newCall(request);
        // As in getRequest, untracked requests hand 0 to TypedCallback, so nothing is removed from
        // requestIds for them.
        call.enqueue(new TypedCallback<T>((untracked) ? 0 : requestId, callback));
        return requestId;
    }


    /**
     * 方便请求api预配置信息
     *
     * @param apiName
     * @param params
     * @param header
     * @param callback
     * @param <T>
     * @return
     */
    public <T> long getApi(String apiName, Map<String, String> params, Map<String, String> header, final JsonRequestCallback<T> callback) {
        // The URL is commonBaseUrl() followed by apiInfo.getP().
        String urlStr = null;
        ApiInfoEntity apiInfo = ApiUrls.findApiInfo(apiName);
        if (apiInfo != null) {
            urlStr = ApiUrls.commonBaseUrl() + apiInfo.getP();
            // A non-null header map from the caller is written to directly, so reusing one map
            // across calls carries these entries along.
            if (header == null) {
                header = new HashMap<>();
            }
            header.put("Charset", "utf-8");
            header.put("Content-type", "application/json");
            // getE() becomes data-expires, which the interceptor turns into max-age on the
            // response; the header is also sent to the server.
            header.put("data-expires", String.valueOf(apiInfo.getE()));
        }

        // An unknown api name returns -1 before any request is built, and no callback fires, not
        // even onStart.
        if (urlStr == null)
            return -1;

        return getWithQuery(urlStr, params, header, callback);
    }


    /**
     * Same as getApi, but can add the data-refresh flag. That flag only skips cached data while a
     * network is available, as getWithQuery handles it.
     */
    public <T> long getApiRefresh(boolean refresh, String apiName, Map<String, String> params, Map<String, String> header, final JsonRequestCallback<T> callback) {
        String urlStr = null;
        ApiInfoEntity apiInfo = ApiUrls.findApiInfo(apiName);
        if (apiInfo != null) {
            urlStr = ApiUrls.commonBaseUrl() + apiInfo.getP();
            if (header == null) {
                header = new HashMap<>();
            }
            header.put("Charset", "utf-8");
            header.put("Content-type", "application/json");
            header.put("data-expires", String.valueOf(apiInfo.getE()));
            if (refresh) {
                // Any value works, since only the key is checked downstream.
                header.put("data-refresh", "1");
            }
        }

        if (urlStr == null)
            return -1;

        return getWithQuery(urlStr, params, header, callback);
    }


    public <T> long postJson(String urlStr, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {
        // The nanoTime id only serves as the tag. It isn't added to requestIds, so cancelAll
        // ignores this request, and TypedCallback gets 0.
        final long requestId = System.nanoTime();

        Request.Builder requestBuilder = new Request.Builder();

        // A null body is sent as an empty JSON object, "{}".
        if (body == null) {
            body = new HashMap<String, String>();
        }

        // Gson turns the map into a flat JSON object of string values, e.g. {"name":"a"}.
        requestBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, new Gson().toJson(body)));

        // Headers are copied without interpretation, so data-refresh or data-remove-tag would be
        // sent to the server as ordinary headers.
        if (header != null) {
            for (Map.Entry<String, String> node : header.entrySet()) {
                requestBuilder.header(node.getKey(), node.getValue());
            }
        }

        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        requestBuilder.tag(requestId);
        Request request = requestBuilder.build();
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception ignore) {

            }
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new TypedCallback<T>(0, callback));
        return requestId;
    }


    /**
     * Resolves the path like getApi but adds no data-expires, Charset or Content-type header. It
     * returns -1 for an unknown name.
     */
    public <T> long postApi(String apiName, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {
        String urlStr = null;
        ApiInfoEntity apiInfo = ApiUrls.findApiInfo(apiName);
        if (apiInfo != null) {
            urlStr = ApiUrls.commonBaseUrl() + apiInfo.getP();
        }

        if (urlStr == null)
            return -1;

        return postJson(urlStr, body, header, callback);
    }


    /**
     * The PUT twin of postJson: same body handling and nanoTime tag, and the request is not
     * tracked in requestIds.
     */
    public <T> long putJson(String urlStr, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {
        final long requestId = System.nanoTime();

        Request.Builder requestBuilder = new Request.Builder();

        if (body == null) {
            body = new HashMap<String, String>();
        }

        requestBuilder.put(RequestBody.create(JSON_MEDIA_TYPE, new Gson().toJson(body)));

        if (header != null) {
            for (Map.Entry<String, String> node : header.entrySet()) {
                requestBuilder.header(node.getKey(), node.getValue());
            }
        }

        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        requestBuilder.tag(requestId);
        Request request = requestBuilder.build();
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception ignore) {

            }
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new TypedCallback<T>(0, callback));
        return requestId;
    }


    /**
     * Resolves the path like postApi and returns -1 for an unknown name.
     */
    public <T> long putApi(String apiName, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {
        String urlStr = null;
        ApiInfoEntity apiInfo = ApiUrls.findApiInfo(apiName);
        if (apiInfo != null) {
            urlStr = ApiUrls.commonBaseUrl() + apiInfo.getP();
        }

        if (urlStr == null)
            return -1;

        return putJson(urlStr, body, header, callback);
    }


    /**
     * Synchronous: handleResponse blocks the calling thread until the exchange ends, so callers
     * run this off the main thread. The returned Call has already finished. No tag is set, so
     * cancelByTag can't reach it.
     */
    public <T> Call putCall(String urlStr, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {

        Request.Builder requestBuilder = new Request.Builder();

        if (body == null) {
            body = new HashMap<String, String>();
        }

        requestBuilder.put(RequestBody.create(JSON_MEDIA_TYPE, new Gson().toJson(body)));

        if (header != null) {
            for (Map.Entry<String, String> node : header.entrySet()) {
                requestBuilder.header(node.getKey(), node.getValue());
            }
        }

        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        Request request = requestBuilder.build();
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception ignore) {

            }
        }

        Call call = okHttpClient.newCall(request);
        handleResponse(call, callback);
        return call;
    }


    /**
     * Returns null for an unknown name; otherwise the finished Call from putCall.
     */
    public <T> Call putCallApi(String apiName, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {
        String urlStr = null;
        Call requestHandle = null;
        ApiInfoEntity apiInfo = ApiUrls.findApiInfo(apiName);
        if (apiInfo != null) {
            urlStr = ApiUrls.commonBaseUrl() + apiInfo.getP();
        }

        if (urlStr == null)
            return requestHandle;

        return putCall(urlStr, body, header, callback);
    }


    /**
     * The POST twin of putCall. It blocks the calling thread, sets no tag, and returns an already
     * finished Call.
     */
    public <T> Call postCall(String urlStr, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {

        Request.Builder requestBuilder = new Request.Builder();

        if (body == null) {
            body = new HashMap<String, String>();
        }

        requestBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, new Gson().toJson(body)));

        if (header != null) {
            for (Map.Entry<String, String> node : header.entrySet()) {
                requestBuilder.header(node.getKey(), node.getValue());
            }
        }

        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        Request request = requestBuilder.build();
        if (callback != null) {
            try {
                callback.onStart();
            } catch (Exception ignore) {

            }
        }

        Call call = okHttpClient.newCall(request);
        handleResponse(call, callback);
        return call;
    }


    /**
     * Returns null for an unknown name; otherwise the finished Call from postCall.
     */
    public <T> Call postCallApi(String apiName, Map<String, String> body, Map<String, String> header, final JsonRequestCallback<T> callback) {
        String urlStr = null;
        Call requestHandle = null;
        ApiInfoEntity apiInfo = ApiUrls.findApiInfo(apiName);
        if (apiInfo != null) {
            urlStr = ApiUrls.commonBaseUrl() + apiInfo.getP();
        }

        if (urlStr == null)
            return requestHandle;

        return postCall(urlStr, body, header, callback);
    }


    /**
     * Runs the call with execute() and invokes the callback directly on the current thread,
     * nothing posted to the Handler. Each callback sees onComplete first, then onSuccess or
     * onError, and each call's exception is swallowed on its own.
     */
    private <T> void handleResponse(Call call, JsonRequestCallback<T> callback) {
        ResponseBody responseBody = null;
        try {
            Response response = call.execute();
            responseBody = response.body();
            if (callback == null) {
                return;
            }

            final Map<String, List<String>> headers = response.headers().toMultimap();
            final int statusCode = response.code();
            boolean success = false;
            try {
                if (response.isSuccessful()) {
                    success = true;
                }

                String rawString = responseBody.string();
                if (success) {
                    // onComplete gets the raw body text, while onSuccess gets the value
                    // parseResponse built from it.
                    final T result = callback.parseResponse(success, statusCode, headers, rawString);
                    try {
                        callback.onComplete(success, statusCode, headers, rawString);
                    } catch (Exception ignore) {
                    }
                    try {
                        callback.onSuccess(statusCode, headers, result);
                    } catch (Exception ignore) {
                    }
                } else {
                    // As in TypedCallback, a non-2xx body must be a JSON string literal, or Gson
                    // throws into the catch below.
                    final String message = new Gson().fromJson(rawString, String.class);
                    try {
                        callback.onComplete(success, statusCode, headers, message);
                    } catch (Exception ignore) {
                    }
                    try {
                        callback.onError(statusCode, headers, message);
                    } catch (Exception ignore) {
                    }
                }

            } catch (Exception e) {
                // A read or parse failure sends 503 to onComplete and 417 to onError.
                final String message = e.getMessage();
                try {
                    callback.onComplete(false, 503, headers, e.getMessage());
                } catch (Exception ignore) {
                }
                try {
                    callback.onError(417, headers, message);
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ex) {
            // A failure from execute() itself, including a cancelled call, gives 503 with empty
            // headers. Unlike TypedCallback, cancellation messages are not filtered out here.
            final String message = ex.getMessage();
            if (callback != null) {
                try {
                    callback.onComplete(false, 503, new HashMap<String, List<String>>(), message);
                } catch (Exception ignore) {
                }
                try {
                    callback.onError(503, new HashMap<String, List<String>>(), message);
                } catch (Exception ignore) {
                }
            }
        } finally {
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception ignore) {
                }
            }
        }
    }


    /**
     * Starts an async download whose result is a file path. The nanoTime tag lets cancelByTag find
     * it, but it is not added to requestIds. Headers are copied as is, with no control flags.
     */
    public long downloadFile(String urlStr, String saveDir, Map<String, String> header, final RawRequestCallback listener) {
        final long requestId = System.nanoTime();

        Request.Builder requestBuilder = new Request.Builder();

        if (header != null) {
            for (Map.Entry<String, String> node : header.entrySet()) {
                requestBuilder.header(node.getKey(), node.getValue());
            }
        }

        requestBuilder.header("client-info", StoragePaths.getDeviceInfo());
        requestBuilder.url(urlStr);
        requestBuilder.tag(requestId);
        Request request = requestBuilder.build();
        if (listener != null) {
            try {
                listener.onStart();
            } catch (Exception ignore) {
            }
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new FileDownloadCallback(saveDir, listener));
        return requestId;
    }

    /**
     * Runs on OkHttp's thread. It lets the listener consume the stream itself, or else copies the
     * body to a file, then posts onComplete and onSuccess with the path to the main Handler.
     */
    private static class FileDownloadCallback implements Callback {

        private String saveDir = null;
        private RawRequestCallback listener = null;

        public FileDownloadCallback(String saveDir, RawRequestCallback listener) {
            this.saveDir = saveDir;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Every failure message, cancellation included, posts both onComplete and onError with
            // status 503.
            if (listener != null) {
                final String message = e.getMessage();
                notifyListener(false, 503, new HashMap<String, List<String>>(), message);
                getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onError(503, new HashMap<String, List<String>>(), message);
                        } catch (Exception ignore) {
                        }
                    }
                });
            }

        }

        @Override
        public void onResponse(Call call, Response response) {

            ResponseBody responseBody = null;
            try {
                responseBody = response.body();
                if (listener == null) {
                    return;
                }

                final Map<String, List<String>> headers = response.headers().toMultimap();
                final int statusCode = response.code();
                boolean success = false;

                InputStream input = null;
                FileOutputStream output = null;

                try {
                    if (response.isSuccessful()) {
                        success = true;
                    }
                    if (!success) {
                        // response.body() is the same object as responseBody. The text must be a
                        // JSON string literal, or the catch reports 417.
                        final String message = new Gson().fromJson(response.body().string(), String.class);
                        notifyListener(success, statusCode, headers, message);
                        getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onError(statusCode, headers, message);
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    } else {
                        input = responseBody.byteStream();
                        // The listener gets the raw stream first. A non-null return means it
                        // handled the data, and that path is reported without writing a file. A
                        // null return falls through to the copy below.
                        final String filePath = listener.parseStream(success, statusCode, headers, input);
                        if (filePath == null) {
                            byte[] buffer = new byte[2048];
                            // Taken from the final request URL, after any redirects:
                            // ".../files/report.pdf" gives "pdf". An empty extension leaves the
                            // name ending in a dot.
                            String extName = MimeTypeMap.getFileExtensionFromUrl(response.request().url().toString());
                            //将请求的资源记录到文件
                            final File tempFile;
                            // With no saveDir, the file goes in a folder under the files directory
                            // named by the current user's id, created on demand. createTempFile
                            // gives a unique name such as download123.pdf.
                            if (StringUtils.isEmpty(saveDir)) {
                                File dir = new File(StoragePaths.getFilesDir() + File.separator + UserApi.getInstance().getUser().getId());
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                tempFile = File.createTempFile("download", "." + extName, dir);
                            } else {
                                // Named by nanoTime. saveDir must already exist, because
                                // createNewFile doesn't create parent folders; if it fails, the
                                // catch reports 417.
                                tempFile = new File(saveDir + File.separator + System.nanoTime() + "." + extName);
                                if (!tempFile.exists()) {
                                    tempFile.createNewFile();
                                }
                            }
                            output = new FileOutputStream(tempFile);
                            int count = 0;
                            // Copies in 2048-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((count = input.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                            }

                            // Flushed before the path is reported, so the listener sees the full
                            // file.
                            output.flush();
                            notifyListener(success, statusCode, headers, tempFile.getAbsolutePath());
                            getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onSuccess(statusCode, headers, tempFile.getAbsolutePath());
                                    } catch (Exception ignore) {
                                    }
                                }
                            });

                        } else {
                            notifyListener(success, statusCode, headers, filePath);
                            getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onSuccess(statusCode, headers, filePath);
                                    } catch (Exception ignore) {
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Any failure while parsing, creating or writing the file is reported as 417
                    // with the real headers. A file created before the failure is left on disk.
                    final String message = e.getMessage();
                    notifyListener(false, 417, headers, message);
                    Handler handler = getInstance().getHandler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onError(417, headers, message);
                            } catch (Exception ignore) {
                            }
                        }
                    });
                } finally {
                    // The stream and the file are closed here; the outer finally then closes the
                    // response body.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ignore) {
                        }
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            } finally {
                if (responseBody != null) {
                    try {
                        responseBody.close();
                    } catch (Exception ignore) {

                    }
                }
            }
        }

        /**
         * Posts onComplete to the main Handler. Callers post onSuccess or onError right after it,
         * so that order holds on the UI thread.
         */
        private void notifyListener(final boolean success, final int httpStatus, final Map<String, List<String>> headers, final String message) {
            getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onComplete(success, httpStatus, headers, message);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }
}
