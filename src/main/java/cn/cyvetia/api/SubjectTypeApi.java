/*
 * Fetches the subject types through the subject_types API entry, sending no query data and no
 * extra headers.
 */
package cn.cyvetia.api;

import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

public class SubjectTypeApi {

  /**
   * refresh is handed straight to HttpClient.getApiRefresh.
   */
  public static <T> long getSubjectTypes(boolean refresh, JsonRequestCallback<T> callback) {
    return HttpClient.getInstance().getApiRefresh(refresh,
        "subject_types", null, null, callback);
  }
}
