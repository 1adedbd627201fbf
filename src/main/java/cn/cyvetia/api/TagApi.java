/*
 * Wraps the tag endpoints on the shared HttpClient. Search and create use named API entries with
 * string-map parameters. Clicking and using a tag format the tag id into a URL from ApiUrls and
 * send it with putJson and no body, and they return -1 when the entry is missing.
 */
package cn.cyvetia.api;

import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class TagApi {

  public static <T> long searchTags(String search, int page, int rows,
      JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("search", search);
    data.put("page", String.valueOf(page));
    data.put("rows", String.valueOf(rows));
    // Search results are always requested fresh, whatever the caller has seen before.
    return HttpClient.getInstance().getApiRefresh(true,
        "search_tag", data, null, callback);
  }

  public static <T> long clickTag(String tagId, JsonRequestCallback<T> callback) {
    String url = ApiUrls.buildApiUrl("click_tag");
    if (url == null) {
      return -1;
    }
    // tagId fills the placeholder in the looked-up URL; useTag below follows the same steps with
    // the use_tag entry.
    url = String.format(url, tagId);
    return HttpClient.getInstance().putJson(url, null, null, callback);
  }

  public static <T> long useTag(String tagId, JsonRequestCallback<T> callback) {
    String url = ApiUrls.buildApiUrl("use_tag");
    if (url == null) {
      return -1;
    }
    url = String.format(url, tagId);
    return HttpClient.getInstance().putJson(url, null, null, callback);
  }

  public static <T> long createTag(String name, JsonRequestCallback<T> callback) {
    Map<String, String> data = new HashMap<String, String>();
    data.put("name", name);
    return HttpClient.getInstance().putApi("create_tag",
        data, null, callback);
  }
}
