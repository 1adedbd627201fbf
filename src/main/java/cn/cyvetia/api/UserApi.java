/*
 * Holds the signed-in user and wraps the user endpoints. The singleton keeps one UserEntity in
 * memory, loaded lazily from a preference store named user that keeps only the id and logo URL.
 * saveUser writes both the memory copy and the store, while setUser writes only memory. Login and
 * register calls send remember as 7 and the platform under platform1. Profile and binding calls go
 * through postApi, and id-specific endpoints format the id into an ApiUrls path and return -1 when
 * the entry is missing.
 */
package cn.cyvetia.api;

import cn.mivolia.tray.PreferenceStore;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserApi {

  /**
   * Created by the first getInstance call; because the getter is synchronized, two threads cannot
   * build separate instances.
   */
  private static UserApi instance = null;
  private static UserPrefs prefs = null;
  /**
   * null means either not yet loaded or cleared by saveUser(null); in both cases the next getUser
   * rebuilds it from preferences.
   */
  private volatile UserEntity user = null;

  private UserApi() {
  }

  public static synchronized UserApi getInstance() {
    if (instance == null) {
      instance = new UserApi();
    }
    return instance;
  }

  /**
   * Matches the cookie name api_funfitness while ignoring case, so API_FunFitness also counts; an
   * empty cookie list gives false.
   */
  public boolean hasFunFitnessCookie() {
    List<okhttp3.Cookie> cookies = CookieStore.getInstance().getCookies();
    for (okhttp3.Cookie c : cookies) {
      if ("api_funfitness".equalsIgnoreCase(c.name())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Signed in means a user id is stored: login and register save the user, logout clears it.
   */
  public synchronized boolean isLoggedIn() {
    return getUser().getId() != null;
  }

  /**
   * Returns false whenever no id is stored, even if userId is also null; otherwise it compares the
   * two ids with a plain equals.
   */
  public synchronized boolean isCurrentUser(String userId) {
    String cid = getUser().getId();
    return cid == null ? false : cid.equals(userId);
  }

  /**
   * Clears the cookies, the third-party accounts and then the saved user, so the next getUser
   * rebuilds an entity with a null id and isLoggedIn becomes false. The chat logout runs last, and
   * any exception it throws is swallowed, so the local sign-out has already finished either way.
   */
  public synchronized void logout() {
    CookieStore.getInstance().clear();
    ThirdPartyLogin.getInstance().removeAllAccounts();
    saveUser(null);
    try {
      ChatServiceManager.getInstance().getChatService().logout();
    } catch (Exception ex) {
    }
  }

  /**
   * Static and synchronized on the class, so it is guarded by a different lock than the instance
   * methods that call it.
   */
  private static synchronized PreferenceStore getPrefs() {
    if (prefs == null) {
      prefs = new UserPrefs();
    }
    return prefs;
  }

  /**
   * Never returns null: when nothing is cached, it builds an entity from the stored id and
   * logo_url, and both are null if nothing was ever saved.
   */
  public synchronized UserEntity getUser() {
    if (user == null) {
      PreferenceStore prefs = getPrefs();
      user = new UserEntity();
      user.setId(prefs.getString("id", null));
      user.setLogo_url(prefs.getString("logo_url", null));
    }
    return user;
  }

  /**
   * Replaces only the cached copy; nothing is written to preferences, so a new process falls back
   * to whatever saveUser last stored.
   */
  public synchronized void setUser(UserEntity user) {
    this.user = user;
  }

  /**
   * Passing null caches null and writes null for both keys, which is the path logout takes.
   */
  public synchronized void saveUser(UserEntity user) {
    setUser(user);
    PreferenceStore prefs = getPrefs();
    prefs.put("id", user != null ? user.getId() : null);
    prefs.put("logo_url", user != null ? user.getLogo_url() : null);
  }

  public static <T> long login(String account, String password, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("account", account);
    data.put("password", password);
    // remember is fixed at 7 here and in the other login and register calls, and the caller cannot
    // change it.
    data.put("remember", String.valueOf(7));
    return HttpClient.getInstance().putApi("login", data, null, callback);
  }

  public static <T> long thirdPartyLogin(String openId, String token, int platform,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("openid", openId);
    data.put("token", token);
    // The platform number is sent under the key platform1, the same key the bind and unbind calls
    // use.
    data.put("platform1", String.valueOf(platform));
    data.put("remember", String.valueOf(7));
    return HttpClient.getInstance().putApi("third_party_login", data, null, callback);
  }

  public static <T> long checkExistence(String field, String value,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("field", field);
    data.put("value", value);
    return HttpClient.getInstance().getApiRefresh(true, "existence", data, null, callback);
  }

  public static <T> long register(String phone, String code, String password,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("phone", phone);
    data.put("code", code);
    data.put("password", password);
    data.put("remember", String.valueOf(7));
    return HttpClient.getInstance().putApi("register", data, null, callback);
  }

  public static <T> long thirdPartyRegister(String openId, String token, int platform,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("openid", openId);
    data.put("token", token);
    data.put("platform1", String.valueOf(platform));
    data.put("remember", String.valueOf(7));
    return HttpClient.getInstance().putApi("third_party_register", data, null, callback);
  }

  /**
   * The caller's map is sent as it is, so its keys and values reach update_user without any
   * change.
   */
  public static <T> long updateUser(Map<String, String> data, JsonRequestCallback<T> callback) {
    return HttpClient.getInstance().postApi("update_user", data, null, callback);
  }

  public static <T> long findPassword(String phone, String code, String password,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("phone", phone);
    data.put("code", code);
    data.put("password", password);
    return HttpClient.getInstance().postApi("find_password", data, null, callback);
  }

  public static <T> long getUserAccount(String userId,
      JsonRequestCallback<T> callback) {
    ApiInfoEntity info = ApiUrls.findApiInfo("user_account");
    if (info == null) {
      return -1;
    }
    // Unlike getUserInfo, this has no refresh option and no query data; only the entry's
    // data-expires header is sent.
    String url = ApiUrls.commonBaseUrl() + info.getP();
    url = String.format(url, userId);

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("data-expires", String.valueOf(info.getE()));
    return HttpClient.getInstance().getWithQuery(url, null, headers, callback);
  }

  public static <T> long searchUsers(String search, int page, int rows,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("search", search);
    data.put("page", String.valueOf(page));
    data.put("rows", String.valueOf(rows));
    return HttpClient.getInstance().getApiRefresh(true, "users", data, null, callback);
  }

  public static <T> long getUserInfo(boolean refresh, String userId, String fields,
      JsonRequestCallback<T> callback) {
    ApiInfoEntity info = ApiUrls.findApiInfo("user_info");
    if (info == null) {
      return -1;
    }
    // Built the same way as getSubjectItem: the base URL plus the entry path with userId formatted
    // in, fields sent as query data, and data-refresh added only on refresh.
    String url = ApiUrls.commonBaseUrl() + info.getP();
    url = String.format(url, userId);
    Map<String, String> data = new HashMap<String, String>();
    data.put("fields", fields);
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("data-expires", String.valueOf(info.getE()));
    if (refresh) {
      headers.put("data-refresh", "1");
    }
    return HttpClient.getInstance().getWithQuery(url, data, headers, callback);
  }

  public static <T> long setUsername(String username, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("username", username);
    return HttpClient.getInstance().postApi("set_username", data, null, callback);
  }

  public static <T> long modifyPassword(String password, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("password", password);
    return HttpClient.getInstance().postApi("modify_password", data, null, callback);
  }

  public static <T> long bindPhone(String phone, String code, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("phone", phone);
    data.put("code", code);
    return HttpClient.getInstance().postApi("phone_bind", data, null, callback);
  }

  /**
   * Sends no data and no extra headers; unbindEmail below does the same with its own entry.
   */
  public static <T> long unbindPhone(JsonRequestCallback<T> callback) {
    return HttpClient.getInstance().postApi("phone_unbind", null, null, callback);
  }

  public static <T> long bindEmail(String email, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("email", email);
    return HttpClient.getInstance().postApi("email_bind", data, null, callback);
  }

  public static <T> long unbindEmail(JsonRequestCallback<T> callback) {
    return HttpClient.getInstance().postApi("email_unbind", null, null, callback);
  }

  public static <T> long bindThirdParty(String openId, String token, int platform,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("openid", openId);
    data.put("token", token);
    data.put("platform1", String.valueOf(platform));
    return HttpClient.getInstance().postApi("thirdparty_bind", data, null, callback);
  }

  public static <T> long unbindThirdParty(int platform,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("platform1", String.valueOf(platform));
    return HttpClient.getInstance().postApi("thirdparty_unbind", data, null, callback);
  }

  public static <T> long getAttentions(boolean refresh, int targetType, String userId,
      int page, int rows, JsonRequestCallback<T> callback) {
    ApiInfoEntity info = ApiUrls.findApiInfo("attentions");
    if (info == null) {
      return -1;
    }
    String url = ApiUrls.commonBaseUrl() + info.getP();
    // userId fills the path placeholder, while targetType, page and rows travel as query data.
    url = String.format(url, userId);

    Map<String, String> data = new HashMap<String, String>();
    data.put("target_type", String.valueOf(targetType));
    data.put("page", String.valueOf(page));
    data.put("rows", String.valueOf(rows));
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("data-expires", String.valueOf(info.getE()));
    if (refresh) {
      headers.put("data-refresh", "1");
    }

    return HttpClient.getInstance().getWithQuery(url, data, headers, callback);
  }

  public static <T> long sign(JsonRequestCallback<T> callback) {
    return HttpClient.getInstance().putApi("user_sign", null, null, callback);
  }

  /**
   * 获取粉丝群
   * @param refresh 是否刷新
   * @param create_type 创建的类型
   * @param id 继续使用的id标记
   * @param page 第几页
   * @param rows 一页多少
   * @param callback 回调
   * @return 请求结果
   */
  public static <T> long getFans (boolean refresh, int create_type, String id, int page, int rows, JsonRequestCallback<T> callback) {
    Map<String, String> query = new HashMap<>();
    query.put("create_type", String.valueOf(create_type));
    query.put("id", id);
    query.put("page", String.valueOf(page));
    query.put("rows", String.valueOf(rows));
    // refresh is passed straight through here, whereas sendSmsCode below always sends true.
    return HttpClient.getInstance().getApiRefresh(refresh, "fans", query, null, callback);
  }

  /**
   * Returns an empty string instead of null when protocol_html has no mobile entry.
   */
  public static String getProtocolHtml() {
    String url = ApiUrls.buildMobileUrl("protocol_html");
    if (url == null) {
      return "";
    }
    return url;
  }

  /**
   * 发送短信验证码
   * @param phone 电话号码
   * @param callback 回调
   * @return 请求结果
   */
  public static <T> long sendSmsCode(String phone, JsonRequestCallback<T> callback) {
    Map<String, String> query = new HashMap<>();
    query.put("phone", phone);
    return HttpClient.getInstance().getApiRefresh(true,"smscode", query, null, callback);
  }

  /**
   * Backs getPrefs with a store named user at version 1; its create and upgrade hooks leave the id
   * and logo_url keys alone.
   */
  private static class UserPrefs extends PreferenceStore {

    private static int version = 1;

    public UserPrefs() {
      super(StoragePaths.getContext(), "user", version);
    }

    @Override
    protected void onCreate(int fromVersion) {
    }

    @Override
    protected void onUpgrade(int fromVersion, int toVersion) {
    }

  }

}
