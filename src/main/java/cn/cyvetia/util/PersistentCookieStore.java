package cn.cyvetia.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.cyvetia.config.StoragePaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A persistent cookie store. Cookies are serialized and kept in a local
 * preferences store, so they persist between application sessions.
 *
 */
public class PersistentCookieStore {

    /**
     * Two kinds of entries share this store. Under a cookie's domain() sits a comma-joined list of
     * cookie keys. Under each cookie key sits the hex string from encodeCookie.
     */
    private final cn.mivolia.tray.PreferenceStore cookieDb = new CookieDatabase();

    /**
     * Construct a persistent cookie store.
     */
    public PersistentCookieStore(Context context) {

    }

    /**
     * A cookie counts as expired once expiresAt() is earlier than the current time in milliseconds. An
     * equal value still counts as live.
     */
    boolean isExpired(okhttp3.Cookie cookie) {
        return (cookie.expiresAt() < System.currentTimeMillis());
    }

    private String cookieKey(okhttp3.Cookie cookie) {
        return String.format("cookie|%s://%s%s|%s",
                cookie.secure() ? "https" : "http",
                cookie.domain(),
                cookie.path(),
                cookie.name());
    }

    /**
     * Stores a live cookie or deletes the entry of an expired one. A null cookie is ignored. Keys
     * are compared ignoring case.
     */
    public void saveCookie(okhttp3.Cookie cookie) {
        if (cookie != null) {
            if (!isExpired(cookie)) {
                boolean has = false;
                List<String> cookieKeyList = new LinkedList<>();
                String domainCookies = cookieDb.getString(cookie.domain(), null);
                // 先检查domain是否已经存在
                if (!TextUtils.isEmpty(domainCookies)) {
                    String[] cookieList = TextUtils.split(domainCookies, ",");
                    // 遍历本domain已有的cookie列表，看看是否已经有相同的
                    for (String ck : cookieList) {
                        if (ck.equalsIgnoreCase(cookieKey(cookie))) {
                            has = true;
                            break;
                        }
                    }
                    // Existing keys keep their stored order and a new key goes last. The list
                    // entry is rewritten even when nothing was added.
                    Collections.addAll(cookieKeyList, cookieList);
                    if (!has) {
                        cookieKeyList.add(cookieKey(cookie));
                    }
                } else {
                    // 不存在该domain，创建一个
                    cookieKeyList.add(cookieKey(cookie));
                }
                // 更新domain的cookie列表
                cookieDb.put(cookie.domain(), TextUtils.join(",", cookieKeyList));
                // 更新cookie数据
                cookieDb.put(cookieKey(cookie), encodeCookie(new SerializableCookie(cookie)));
            } else {
                // 删除过期cookie
                String domainCookies = cookieDb.getString(cookie.domain(), null);
                if (!TextUtils.isEmpty(domainCookies)) {
                    String[] cookieList = TextUtils.split(domainCookies, ",");
                    List<String> cookieKeyList = new LinkedList<>();
                    for (String ck : cookieList) {
                        if (!ck.equalsIgnoreCase(cookieKey(cookie))) {
                            cookieKeyList.add(ck);
                        }
                    }
                    // An emptied list is removed rather than stored as an empty string, so later
                    // reads find no entry for domain().
                    if (!cookieKeyList.isEmpty()) {
                        cookieDb.put(cookie.domain(), TextUtils.join(",", cookieKeyList));
                    } else {
                        cookieDb.remove(cookie.domain());
                    }
                }
                // The data entry is removed even when no list existed under domain().
                cookieDb.remove(cookieKey(cookie));
            }
        }
    }

    /**
     * Collects cookies listed under url.host() first, then under the top domain from
     * AppUtils.extractDomain. Entries with no data, or whose data fails to decode, are skipped. A
     * null url yields an empty list, never null.
     */
    public List<okhttp3.Cookie> getCookies(okhttp3.HttpUrl url) {

        ArrayList<okhttp3.Cookie> ret = new ArrayList<>();

        if (url != null) {
            String domainCookies = cookieDb.getString(url.host(), null);
            // 先获取url本身的cookie
            if (!TextUtils.isEmpty(domainCookies)) {
                String[] cookieList = TextUtils.split(domainCookies, ",");
                for (String ck : cookieList) {
                    String cookieData = cookieDb.getString(ck, null);
                    if (cookieData != null) {
                        okhttp3.Cookie cookie = decodeCookie(cookieData);
                        if (cookie != null) {
                            ret.add(cookie);
                        }
                    }
                }
            }
            // 再获取顶级domain的cookie
            String topDomain = AppUtils.extractDomain(url.toString());
            String topDomainCookies = cookieDb.getString(topDomain, null);
            if (!TextUtils.isEmpty(topDomainCookies) && !url.host().equals(topDomain)) {
                String[] cookieList = TextUtils.split(topDomainCookies, ",");
                for (String ck : cookieList) {
                    String cookieData = cookieDb.getString(ck, null);
                    if (cookieData != null) {
                        okhttp3.Cookie cookie = decodeCookie(cookieData);
                        if (cookie != null) {
                            ret.add(cookie);
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Deletes every cookie listed under url.host() and under the top domain, then both list entries.
     * Returns true for any non-null url whether or not anything was stored. Returns false only for
     * null.
     */
    public boolean removeCookies(okhttp3.HttpUrl url) {
        boolean ret = false;
        if (url != null) {
            String domainCookies = cookieDb.getString(url.host(), null);
            if (!TextUtils.isEmpty(domainCookies)) {
                String[] cookieList = TextUtils.split(domainCookies, ",");
                for (String ck : cookieList) {
                    cookieDb.remove(ck);
                }
                cookieDb.remove(url.host());
            }
            String topDomain = AppUtils.extractDomain(url.toString());
            String topDomainCookies = cookieDb.getString(topDomain, null);
            if (!TextUtils.isEmpty(topDomainCookies)) {
                String[] cookieList = TextUtils.split(topDomainCookies, ",");
                for (String ck : cookieList) {
                    cookieDb.remove(ck);
                }
                cookieDb.remove(topDomain);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Serializes Cookie object into String
     *
     * @param cookie cookie to be encoded, can be null
     * @return cookie encoded as String
     */
    protected String encodeCookie(SerializableCookie cookie) {
        // Returns null for a null cookie or when serialization throws. Otherwise returns the
        // serialized bytes as upper-case hex, two characters per byte.
        if (cookie == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            Log.d("PersistentCookieStore", "IOException in encodeCookie", e);
            return null;
        }

        return bytesToHex(os.toByteArray());
    }

    /**
     * Returns cookie decoded from cookie string
     *
     * @param cookieString hex string as produced by encodeCookie
     * @return decoded cookie or null if exception occured
     */
    protected okhttp3.Cookie decodeCookie(String cookieString) {
        byte[] bytes = hexToBytes(cookieString);
        ByteArrayInputStream byteArrayInputStream =
                new ByteArrayInputStream(bytes);
        okhttp3.Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // The rebuilt cookie comes from SerializableCookie.readObject, because the wrapped
            // field is transient and not written by default.
            cookie = ((SerializableCookie) objectInputStream.readObject()).getCookie();
        } catch (IOException e) {
            Log.d("PersistentCookieStore", "IOException in decodeCookie", e);
        } catch (ClassNotFoundException e) {
            Log.d("PersistentCookieStore", "ClassNotFoundException in decodeCookie", e);
        }

        return cookie;
    }

    // Simple byte array <-> upper-case hex string conversions.
    protected String bytesToHex(byte[] bytes) {
        // Example: bytes {0x0A, 0xFF} give "0AFF". The mask and the padding zero keep every byte
        // at exactly two digits.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte element : bytes) {
            // Masking maps negative bytes to 0..255, so -1 becomes ff rather than a sign-extended
            // int.
            int v = element & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    protected byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        // Two hex characters make one byte: "0AFF" (length 4) gives 2 bytes. The input is expected
        // to have an even length.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 数据库升级等操作
     */
    private static class CookieDatabase extends cn.mivolia.tray.PreferenceStore {

        private static int dbVersion = 1;

        public CookieDatabase() {
            super(StoragePaths.getContext(), "cookie", dbVersion);
        }

        @Override
        protected void onCreate(int oldVersion) {

        }

        @Override
        protected void onUpgrade(int oldVersion, int newVersion) {

        }
    }

}
