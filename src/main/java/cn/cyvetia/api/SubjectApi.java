/*
 * Wraps the subject endpoints: each method puts its arguments into a string map and returns the
 * long that the shared HttpClient gives back. Endpoints known by name go through getApiRefresh or
 * putApi. Endpoints whose path carries the subject id look the URL up in ApiUrls and put the id in
 * with String.format. Those methods return -1 without sending anything when no entry exists.
 */
package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class SubjectApi {

  /**
   * refresh is passed straight to getApiRefresh; sort and typeId go in as given, while page and
   * rows become decimal strings.
   */
  public static <T> long getSubjects(boolean refresh, String sort, String typeId, int page,
      int rows, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("sort", sort);
    data.put("type_id", typeId);
    data.put("page", String.valueOf(page));
    data.put("rows", String.valueOf(rows));
    return HttpClient.getInstance().getApiRefresh(refresh,
        "subjects", data, null, callback);
  }

  public static <T> long getMySubjects(int createType, String actId, int manage, int page, int rows,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("create_type", String.valueOf(createType));
    data.put("act_id", actId);
    data.put("manage", String.valueOf(manage));
    data.put("page", String.valueOf(page));
    data.put("rows", String.valueOf(rows));
    // Always requests a refreshed result, unlike getSubjects, which lets the caller choose.
    return HttpClient.getInstance().getApiRefresh(true, "my_subjects",
        data, null, callback);
  }

  /**
   * Builds the request by hand instead of using getApiRefresh, so the URL, the query data and the
   * headers are all assembled here.
   */
  public static <T> long getSubjectItem(boolean refresh, String subjectId, String fields,
      JsonRequestCallback<T> callback) {
    ApiInfoEntity info = ApiUrls.findApiInfo("subject_item");
    if (info == null) {
      return -1;
    }
    // The entry's path is appended to the common base URL and then used as a format pattern whose
    // placeholder receives subjectId.
    String url = ApiUrls.commonBaseUrl() + info.getP();
    url = String.format(url, subjectId);
    Map<String, String> data = new HashMap<String, String>();
    data.put("fields", fields);
    Map<String, String> headers = new HashMap<String, String>();
    // The entry's expiry value is sent as the data-expires header; data-refresh is set to 1 only
    // when the caller asks for a refresh.
    headers.put("data-expires", String.valueOf(info.getE()));
    if (refresh) {
      headers.put("data-refresh", "1");
    }
    return HttpClient.getInstance().getWithQuery(url, data, headers,
        callback);
  }

  /**
   * Deletion is sent as a POST to the built URL, not an HTTP DELETE; returns -1 if the endpoint is
   * not configured.
   */
  public static <T> long deleteSubject(String subjectId, JsonRequestCallback<T> callback) {
    String url = ApiUrls.buildApiUrl("delete_subject");
    if (url == null) {
      return -1;
    }
    url = String.format(url, subjectId);
    return HttpClient.getInstance().postJson(url, null, null, callback);
  }

  /**
   * Also a POST to a URL with the subject id formatted into it; -1 means no endpoint entry.
   */
  public static <T> long changeSubjectPower(String subjectId, int power,
      JsonRequestCallback<T> callback) {
    String url = ApiUrls.buildApiUrl("change_subject_power");
    if (url == null) {
      return -1;
    }
    url = String.format(url, subjectId);
    Map<String, String> data = new HashMap<String, String>();
    data.put("power", String.valueOf(power));
    return HttpClient.getInstance().postJson(url, data, null, callback);
  }

  /**
   * Sends all five fields in one putApi call to create_subject; createType and power become
   * decimal strings.
   */
  public static <T> long createSubject(int createType, String actId, String name, int power,
      String content, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("create_type", String.valueOf(createType));
    data.put("act_id", actId);
    data.put("name", name);
    data.put("power", String.valueOf(power));
    data.put("content", content);
    return HttpClient.getInstance().putApi("create_subject", data, null, callback);
  }
}
