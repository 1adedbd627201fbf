/*
 * Builds promotion requests for the shared HttpClient. Lists use named endpoints with page and
 * rows. Per-promotion reads look up ApiInfoEntity, fill its path with the id, and add cache
 * headers. Writes format a built API URL and send it with putJson. Per-item methods return -1 and
 * send nothing when the key has no registered URL. Sharing opens a OnekeyShare dialog:
 * PropagateShareCustomizer fills platform-specific fields, and ShareActionListener turns results
 * into an EventBus post or a toast.
 */
package cn.cyvetia.api;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.model.IdHolder;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.HttpClient;
import cn.cyvetia.util.Toaster;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 推广相关API
 */
public class PropagateApi {

    /**
     * 获取推广列表
     *
     * @param refresh  是否需要强制刷新
     * @param page     页码
     * @param rows     行数
     * @param callBack 回调器
     * @return 唯一任务ID
     */
    public static <T> long getPropagates(boolean refresh, int page, int rows, JsonRequestCallback<T> callBack) {

        // Query values are strings, so the numeric page and rows are converted first.
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        // The refresh flag is forwarded unchanged; the named key "propagates" is resolved by
        // HttpClient.
        return client.getApiRefresh(refresh, "propagates", query, null, callBack);
    }

    /**
     * 创建推广
     *
     * @param name        推广名称
     * @param coin        币数
     * @param limit       上限
     * @param interval    时间间隔
     * @param url         相关链接
     * @param image_url   封面
     * @param desc1       相关描述
     * @param content     推广说明详情
     * @param callback    回调
     * @return 唯一任务ID
     */
    public static <T> long createPropagate(String name, int coin, int limit, int interval, String url, String image_url, String desc1, String content, JsonRequestCallback<T> callback) {

        // The server field names differ from the parameter names: limit is sent as "limit1",
        // interval as "interval1" and desc1 as "desc1". Renaming these keys changes the request
        // the server receives.
        Map<String, String> form = new HashMap<>();
        form.put("name", name);
        form.put("coin", String.valueOf(coin));
        form.put("limit1", String.valueOf(limit));
        form.put("interval1", String.valueOf(interval));
        form.put("url", url);
        form.put("image_url", image_url);
        form.put("desc1", desc1);
        form.put("content", content);

        // The form goes through putApi with no extra headers.
        HttpClient client = HttpClient.getInstance();
        // Creation is a PUT through the shared client with no extra headers.
        return client.putApi("create_propagate", form, null, callback);
    }

    /**
     * 获取我的推广列表
     *
     * @param refresh  是否需要强制刷新
     * @param page     页码
     * @param rows     行数
     * @param callBack 请求完成回调
     * @return 唯一任务ID
     */
    public static <T> long getMyPropagates(boolean refresh, int page, int rows, JsonRequestCallback<T> callBack) {

        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        // Same page/rows query as getPropagates, but under the "my_propagates" key.
        return client.getApiRefresh(refresh, "my_propagates", query, null, callBack);
    }

    /**
     * 获取参与的推广列表
     *
     * @param refresh  是否需要强制刷新
     * @param page     页码
     * @param rows     行数
     * @param callBack 请求完成回调
     * @return 唯一任务ID
     */
    public static <T> long getMyAttendedPropagates(boolean refresh, int page, int rows, JsonRequestCallback<T> callBack) {

        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        HttpClient client = HttpClient.getInstance();
        // Same shape again, under the "my_attended_propagates" key.
        return client.getApiRefresh(refresh, "my_attended_propagates", query, null, callBack);
    }

    /**
     * 推广成员列表
     *
     * @param refresh      是否需要强制刷新
     * @param propagate_id 推广ID
     * @param page         页码
     * @param rows         行数
     * @param callBack     请求完成回调
     * @return 唯一任务ID
     */
    public static <T> long getPropagateMembers(boolean refresh, String propagate_id, int page, int rows, JsonRequestCallback<T> callBack) {

        // Returned when the endpoint key is unknown, so callers get -1 instead of a task id and no
        // request is sent.
        long res = -1L;

        ApiInfoEntity api = ApiUrls.findApiInfo("propagate_members");
        if (api == null) {
            return res;
        }

        // The path template from getP() is appended to the common base URL, and propagate_id fills
        // its format specifier.
        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), propagate_id);
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        Map<String, String> header = new HashMap<>();
        // The expiry from getE() is sent as the string header "data-expires". "data-refresh" is
        // "1" only when refresh is true and is otherwise left out.
        header.put("data-expires", String.valueOf(api.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }

        HttpClient client = HttpClient.getInstance();
        // The query map and headers are passed alongside the fully formatted URL.
        return client.getWithQuery(url, query, header, callBack);
    }

    /**
     * 推广记录列表
     *
     * @param refresh      是否需要强制刷新
     * @param propagate_id 推广ID
     * @param page         页码
     * @param rows         行数
     * @param callBacker   回调器
     * @return 唯一任务ID
     */
    public static <T> long getPropagateRecords(boolean refresh, String propagate_id, int page, int rows, JsonRequestCallback<T> callBacker) {

        long res = -1L;

        // Same lookup, format and header steps as getPropagateMembers; only the key
        // "propagate_records" differs.
        ApiInfoEntity api = ApiUrls.findApiInfo("propagate_records");
        if (api == null) {
            return res;
        }

        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), propagate_id);
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        Map<String, String> header = new HashMap<>();
        header.put("data-expires", String.valueOf(api.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }

        HttpClient client = HttpClient.getInstance();
        return client.getWithQuery(url, query, header, callBacker);
    }

    /**
     * 获取我在推广中的记录
     *
     * @param refresh      是否需要强制刷新
     * @param propagate_id 推广ID
     * @param page         页码
     * @param rows         行数
     * @param callBacker   回调器
     * @return 唯一任务ID
     */
    public static <T> long getMyPropagateRecords(boolean refresh, String propagate_id, int page, int rows, JsonRequestCallback<T> callBacker) {

        long res = -1L;

        // Same pattern again, keyed "my_propagate_records".
        ApiInfoEntity api = ApiUrls.findApiInfo("my_propagate_records");
        if (api == null) {
            return res;
        }

        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), propagate_id);
        Map<String, String> query = new HashMap<>();
        query.put("page", String.valueOf(page));
        query.put("rows", String.valueOf(rows));

        Map<String, String> header = new HashMap<>();
        header.put("data-expires", String.valueOf(api.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }

        HttpClient client = HttpClient.getInstance();
        return client.getWithQuery(url, query, header, callBacker);
    }

    /**
     * 获取推广详情
     *
     * @param refresh      是否需要强制刷新
     * @param propagate_id 推广ID
     * @param callBacker   回调
     * @return 唯一任务ID
     */
    public static <T> long getPropagateItem(boolean refresh, String propagate_id, JsonRequestCallback<T> callBacker) {

        long res = -1L;

        ApiInfoEntity api = ApiUrls.findApiInfo("propagate_item");
        if (api == null) {
            return res;
        }

        // A detail read takes no paging, so getWithQuery below receives a null query.
        String url = String.format(ApiUrls.commonBaseUrl() + api.getP(), propagate_id);
        Map<String, String> header = new HashMap<>();
        header.put("data-expires", String.valueOf(api.getE()));
        if (refresh) {
            header.put("data-refresh", "1");
        }

        HttpClient client = HttpClient.getInstance();
        return client.getWithQuery(url, null, header, callBacker);
    }

    /**
     * 关闭推广
     *
     * @param propagate_id 推广ID
     * @param callBacker   回调器
     * @return 唯一任务ID
     */
    public static <T> long closePropagate(String propagate_id, JsonRequestCallback<T> callBacker) {

        long res = -1L;

        // buildApiUrl returns the complete URL template, or null when the key is missing, which
        // leads to -1.
        String url = ApiUrls.buildApiUrl("close_propagate");
        if (url == null) {
            return res;
        }

        url = String.format(url, propagate_id);
        HttpClient client = HttpClient.getInstance();
        // Closing sends no body and no headers; the id travels only in the URL.
        return client.putJson(url, null, null, callBacker);
    }

    /**
     * 提交推广记录
     *
     * @param propagate_id 推广ID
     * @param desc         相关描述
     * @param callBacker   回调器
     * @return 唯一任务ID
     */
    public static <T> long createPropagateRecord(String propagate_id, String desc, JsonRequestCallback<T> callBacker) {

        long res = -1L;

        String url = ApiUrls.buildApiUrl("create_propagate_record");
        if (url == null) {
            return res;
        }

        url = String.format(url, propagate_id);
        Map<String, String> form = new HashMap<>();
        // The description is sent under the server's "desc1" field name.
        form.put("desc1", desc);

        HttpClient client = HttpClient.getInstance();
        return client.putJson(url, form, null, callBacker);
    }

    /**
     * 获取推广HTML
     *
     * @param id 推广ID
     * @return 地址
     */
    public static String getPropagateItemHtml(String id) {

        // Gives "" instead of null when the key is missing, so share code that uses this value
        // always gets a string.
        String html = ApiUrls.buildMobileUrl("propagate_assistants_item_html");
        if (html == null) {
            return "";
        } else {
            html = String.format(html, id);
        }
        return html;
    }

    /**
     * 显示分享
     *
     * @param context  上下文
     * @param _content 分享内容
     */
    public static void showShareDialog(Context context, PropagateAssistantEntity _content) {

        // The dialog is configured with disableSSOWhenAuthorize, silent mode, the customizer and
        // the listener before show opens it.
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setSilent(true);
        oks.setShareContentCustomizeCallback(new PropagateShareCustomizer(_content));

        //监听
        oks.setCallback(new ShareActionListener());

        // 启动分享GUI
        oks.show(context);
    }

    /**
     * 分享内容个性化处理
     */
    private static class PropagateShareCustomizer implements ShareContentCustomizeCallback {

        /**
         * Must be non-null, because onShare reads it without a check.
         */
        private PropagateAssistantEntity entity = null;

        public PropagateShareCustomizer(PropagateAssistantEntity entity) {
            this.entity = entity;
        }

        @Override
        public void onShare(Platform _platform, Platform.ShareParams paramsToShare) {

            // Falls back to the author logo when image_url is null or empty.
            String image_path = entity.getImage_url();
            if (TextUtils.isEmpty(image_path)) {
                image_path = entity.getAuthor_logo_url();
            }
            // The platform id decides which fields are filled. Ids outside 1 to 5 leave the
            // parameters as the dialog set them.
            switch (_platform.getId()) {
                case 2:
                case 5: {
                    paramsToShare.setTitle(entity.getName());
                    paramsToShare.setText(entity.getContent());
                    // For ids 2 and 5, the link and image are set only when the entity has its own
                    // url. Even then, the link is the promotion's mobile page, not that url.
                    if (!TextUtils.isEmpty(entity.getUrl())) {
                        paramsToShare.setUrl(PropagateApi.getPropagateItemHtml(entity.getId()));
                        paramsToShare.setImageUrl(image_path);
                    }
                }
                break;
                // Id 1 uses desc1 as text, and its title link falls back to the promotion page
                // when the entity url is empty.
                case 1: {
                    paramsToShare.setTitle(entity.getName());
                    paramsToShare.setText(entity.getDesc1());
                    //使用在线图片的分享
                    paramsToShare.setImageUrl(image_path);
                    //跳转地址
                    String url = entity.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        url = PropagateApi.getPropagateItemHtml(entity.getId());
                    }
                    paramsToShare.setTitleUrl(url);
                }
                break;
                // Id 4 also sets the author nickname as site name and reuses the title link as the
                // site URL.
                case 4: {
                    paramsToShare.setTitle(entity.getName());
                    //跳转地址
                    String url = entity.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        url = PropagateApi.getPropagateItemHtml(entity.getId());
                    }
                    paramsToShare.setTitleUrl(url);
                    paramsToShare.setText(entity.getContent());
                    //使用在线图片的分享
                    paramsToShare.setImageUrl(image_path);
                    paramsToShare.setSite(entity.getAuthor_nickname());
                    paramsToShare.setSiteUrl(url);
                }
                break;
                // Id 3 gets only text and image, with no title or link.
                case 3: {
                    paramsToShare.setText(entity.getContent());

                    //使用在线图片的分享
                    paramsToShare.setImageUrl(image_path);
                }
                break;
                default: {
                }
                break;
            }
        }
    }


    /**
     * 分享事件回调
     */
    private static class ShareActionListener implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            // Only action 9 is handled. On success, the platform id is posted on the default
            // EventBus wrapped in an IdHolder.
            if (9 == action) {
                EventBus.getDefault().post(new IdHolder(platform.getId()));
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            if (9 == action) {
                // Errors for action 9 show a failure toast using the app context from
                // StoragePaths.
                Toaster.show(StoragePaths.getContext().getString(R.string.propagate_assistant_failure_label));
            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            if (9 == action) {
                // Cancellations for action 9 show the canceled toast; other actions are ignored.
                Toaster.show(StoragePaths.getContext().getString(R.string.propagate_assistant_canceled_label));
            }
        }
    }
}
