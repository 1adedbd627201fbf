/*
 * Static request builders for image sets and trends, plus a click handler for items shown by
 * ImageSetAdapter. The list and create calls put their fields into a string map and pass an
 * endpoint name to HttpClient. The item, delete and permission calls first look up a path template
 * in ApiUrls, and return -1 without sending anything when it is missing. createImageSet,
 * listTrendTags and nearest-type listTrends add the coordinates held by CacheManager.
 * ImageSetActionHandler turns avatar, tag, follow, comment, like, item and image clicks into
 * screen launches or a like request, and redraws the adapter after a like succeeds.
 */
package cn.cyvetia.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cyvetia.trend.ImageSetAdapter;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.ImageSetShowActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.trends.TrendItemActivity;
import cn.cyvetia.ph.trends.TrendTagListActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.HttpClient;
import cn.cyvetia.util.Toaster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageSetApi {

    //查询趣贴列表
    public static <T> long listImageSets(int createType, String actId, int manage, int page,
                                         int rows, JsonRequestCallback<T> responseCallback) {
        // Each numeric argument is sent as its decimal string. This goes through getApi, which has
        // no refresh flag, unlike listTrends.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("create_type", String.valueOf(createType));
        requestParams.put("act_id", actId);
        requestParams.put("manage", String.valueOf(manage));
        requestParams.put("page", String.valueOf(page));
        requestParams.put("rows", String.valueOf(rows));
        return HttpClient.getInstance().getApi("imagesets", requestParams, null, responseCallback);
    }

    //删除趣贴
    public static <T> long deleteImageSet(String itemId, JsonRequestCallback<T> responseCallback) {
        // If no template exists for delete_imageset, -1 is returned in place of a task id and no
        // request is made.
        String apiPath = ApiUrls.buildApiUrl("delete_imageset");
        if (apiPath == null)
            return -1;
        // The image-set id is filled into the path template, so it travels in the URL rather than
        // as a parameter.
        apiPath = String.format(apiPath, itemId);

        // Nothing is sent besides the path, since both the parameter map and the extra headers are
        // null.
        return HttpClient.getInstance().putJson(apiPath, null, null, responseCallback);
    }

    //修改趣贴访问权限
    public static <T> long changeImageSetPower(String imageSetId, int power,
                                               JsonRequestCallback<T> responseCallback) {
        String apiPath = ApiUrls.buildApiUrl("imageset_change_power");
        if (apiPath == null)
            return -1;

        // The id goes into the path; only power travels as a parameter, as a decimal string.
        apiPath = String.format(apiPath, imageSetId);
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("power", String.valueOf(power));
        return HttpClient.getInstance().putJson(apiPath, requestParams, null, responseCallback);
    }

    //查询趣贴详情
    public static <T> long getImageSetItem(String imageSetId, String columns,
                                           JsonRequestCallback<T> responseCallback) {
        // This uses findApiInfo rather than buildApiUrl because the entry also carries getE. The
        // path is commonBaseUrl plus getP, filled with the id, and getE is sent as the
        // data-expires header.
        ApiInfoEntity apiItem = ApiUrls.findApiInfo("imageset_item");
        if (apiItem == null)
            return -1;

        String apiPath = ApiUrls.commonBaseUrl() + apiItem.getP();
        apiPath = String.format(apiPath, imageSetId);
        Map<String, String> requestParams = new HashMap<String, String>();
        // columns is passed as the fields query parameter, selecting which fields the reply holds.
        requestParams.put("fields", columns);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("data-expires", String.valueOf(apiItem.getE()));
        return HttpClient.getInstance().getWithQuery(apiPath, requestParams, extraHeaders,
                responseCallback);
    }

    //查询趣贴的某个主题
    public static <T> long getTrendItem(String trendId, JsonRequestCallback<T> responseCallback) {
        // Same lookup as getImageSetItem, with the trend id in the path, the data-expires header,
        // and no query parameters.
        ApiInfoEntity apiItem = ApiUrls.findApiInfo("trend_item");
        if (apiItem == null)
            return -1;

        String apiPath = ApiUrls.commonBaseUrl() + apiItem.getP();
        apiPath = String.format(apiPath, trendId);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("data-expires", String.valueOf(apiItem.getE()));
        return HttpClient.getInstance().getWithQuery(apiPath, null, extraHeaders, responseCallback);
    }

    /**
     * 新增趣贴
     *
     * @param createType 创建者类别: 2用户, 3群组
     * @param actId 创建者id
     * @param tags 趣贴的标识类型
     * @param power 访问权限
     * @param description 描述
     * @param content 内容
     * @param responseCallback json响应处理回调
     */
    public static <T> long createImageSet(int createType, String actId, String tags, int power,
                                          String description, String content,
                                          JsonRequestCallback<T> responseCallback) {
        // Per the javadoc, createType 2 means user and 3 means group. tags, description (sent as
        // desc1) and content are forwarded unchanged.
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("create_type", String.valueOf(createType));
        requestParams.put("act_id", actId);
        requestParams.put("tags", tags);
        requestParams.put("power", String.valueOf(power));
        // The coordinates and street are CacheManager's last fix (0 and null before the first one).
        requestParams.put("latitude", String.valueOf(CacheManager.getInstance().getLatitude()));
        requestParams.put("longitude", String.valueOf(CacheManager.getInstance().getLongitude()));
        requestParams.put("address", AppUtils.buildLocationPrefix(CacheManager.getInstance().getStreet()));
        requestParams.put("desc1", description);
        requestParams.put("content", content);
        return HttpClient.getInstance().putApi("create_imageset", requestParams, null, responseCallback);
    }

    //查询趣聚
    public static <T> long listTrends(boolean useCache, String trendType, int page, int rows,
                                      JsonRequestCallback<T> responseCallback){
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("type", trendType);
        // Coordinates are added only for the nearest type, matched ignoring case, so "Nearest"
        // qualifies too. Any other type sends just type, page and rows.
        if("nearest".equalsIgnoreCase(trendType)){
            requestParams.put("latitude", String.valueOf(CacheManager.getInstance().getLatitude()));
            requestParams.put("longitude", String.valueOf(CacheManager.getInstance().getLongitude()));
        }
        requestParams.put("page", String.valueOf(page));
        requestParams.put("rows", String.valueOf(rows));

        return HttpClient.getInstance().getApiRefresh(!useCache, "trends", requestParams, null, responseCallback);
    }

    // 查询趣聚标签
    public static <T> long listTrendTags(boolean useCache, int page, int rows,
                                      JsonRequestCallback<T> responseCallback){
        Map<String, String> requestParams = new HashMap<String, String>();
        // Unlike listTrends, tag listing always sends the cached coordinates, whatever the
        // request.
        requestParams.put("latitude", String.valueOf(CacheManager.getInstance().getLatitude()));
        requestParams.put("longitude", String.valueOf(CacheManager.getInstance().getLongitude()));
        requestParams.put("page", String.valueOf(page));
        requestParams.put("rows", String.valueOf(rows));

        return HttpClient.getInstance().getApiRefresh(!useCache, "trend_tags", requestParams, null, responseCallback);
    }

    //趣贴点赞
    public static <T> long likeImageSet(String imageSetId, JsonRequestCallback<T> responseCallback){
        Map<String, String> requestParams = new HashMap<>();
        // The same request is sent whether the user is liking or unliking; onLikeClick decides
        // locally which way to flip the item.
        requestParams.put("set_id", imageSetId);
        return HttpClient.getInstance().postApi("like_imageset", requestParams, null, responseCallback);
    }

    /**
     * 趣贴视图详情监听类
     */
    public static class ImageSetActionHandler implements ImageSetAdapter.ImageSetActionListener {
        /**
         * onAvatarClick casts this to Activity, so the handler must be built with an Activity.
         * Several methods also branch on whether it is a TrendItemActivity.
         */
        private Context mContext = null;
        /**
         * Notified after a like succeeds, so the list redraws with the changed count.
         */
        private ImageSetAdapter listAdapter = null;

        public ImageSetActionHandler(Context context, ImageSetAdapter trendsAdapter){
            this.mContext = context;
            this.listAdapter = trendsAdapter;
        }

        @Override
        public void onAvatarClick(View triggerView, ImageSetEntity trendItem) {
            // create_type 2 opens the user space and 3 opens the group space, which also needs
            // belong_id; any other value does nothing.
            if(trendItem.getCreate_type() == 2)
                AppUtils.openUserSpace(((Activity)mContext), trendItem.getAct_id());
            else if(trendItem.getCreate_type() == 3)
                AppUtils.openGroupSpace(((Activity) mContext), trendItem.getAct_id(), trendItem.getBelong_id());
        }

        @Override
        public void onTagClick(View triggerView, int photoIndex, ImageSetEntity trendItem) {
            String tagId = "";
            String tagName = "";
            // photoIndex 0 to 4 picks tag slots 1 to 5; for example, index 2 reads tag_id3 and its
            // label. Any other index returns before an Intent is built.
            switch (photoIndex) {
                case 0:
                    tagId = trendItem.getTag_id1();
                    tagName = trendItem.getTag_id1_label();
                    break;
                case 1:
                    tagId = trendItem.getTag_id2();
                    tagName = trendItem.getTag_id2_label();
                    break;
                case 2:
                    tagId = trendItem.getTag_id3();
                    tagName = trendItem.getTag_id3_label();
                    break;
                case 3:
                    tagId = trendItem.getTag_id4();
                    tagName = trendItem.getTag_id4_label();
                    break;
                case 4:
                    tagId = trendItem.getTag_id5();
                    tagName = trendItem.getTag_id5_label();
                    break;
                default:
                    return;
            }

            Intent msgIntent = new Intent(mContext, TrendTagListActivity.class);
            msgIntent.putExtra("id", tagId);
            // The tag label is shown with a leading "#", so "food" becomes "#food".
            msgIntent.putExtra("name", "#" + tagName);
            mContext.startActivity(msgIntent);
        }

        @Override
        public void onAttentionClick(View triggerView, ImageSetEntity trendItem) {
            // triggerView is cast to Button, so this must be wired to a Button. For groups,
            // belong_id is passed before act_id.
            if(trendItem.getCreate_type() == 2)
                AppUtils.toggleUserAttention(mContext, trendItem.getAct_id(), (Button) triggerView, trendItem);
            else if(trendItem.getCreate_type() == 3)
                AppUtils.toggleGroupAttention(mContext, trendItem.getBelong_id(), trendItem.getAct_id(), (Button) triggerView, trendItem);
        }

        @Override
        public void onCommentClick(View triggerView, ImageSetEntity trendItem) {
            // Inside the detail screen, comments open directly with target type "8", the same
            // value onImageClick sends. Elsewhere the click opens the detail screen instead.
            if(mContext instanceof TrendItemActivity)
                AppUtils.openComment(mContext, trendItem.getName(),
                        trendItem.getTime1(), String.valueOf(8), trendItem.getId(), false);
            else
                AppUtils.openTrendItem(mContext, trendItem.getId());
        }

        @Override
        public void onLikeClick(final View triggerView, final ImageSetEntity trendItem) {
            // The button is disabled in onStart and re-enabled in onComplete whatever the outcome,
            // so a second tap can't fire while a like is in flight.
            ImageSetApi.likeImageSet(trendItem.getId(), new JsonRequestCallback<String>() {
                @Override
                public void onStart() {
                    triggerView.setEnabled(false);
                }

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, String data) {
                    Drawable likeImage = null;
                    // The flip follows the item's liked flag, not the reply, whose parsed data is
                    // null. For example, liked 0 with 4 likes becomes liked 1 with 5 and the solid
                    // icon; liked 1 with 5 goes back to 0 with 4.
                    if (trendItem.getLiked() == 0) {
                        likeImage = mContext.getResources().getDrawable(R.mipmap.icon_like_count_solid);
                        trendItem.setLikes(trendItem.getLikes() + 1);
                        trendItem.setLiked((byte) 1);

                        Toaster.show("赞成功");
                    }else{
                        likeImage = mContext.getResources().getDrawable(R.mipmap.icon_like_count);
                        trendItem.setLikes(trendItem.getLikes() - 1);
                        trendItem.setLiked((byte) 0);
                    }
                    // setCompoundDrawables draws with the drawable's own bounds, so the bounds are
                    // set to its minimum size first; triggerView must be a TextView.
                    likeImage.setBounds(0, 0, likeImage.getMinimumWidth(), likeImage.getMinimumHeight());
                    ((TextView) triggerView).setCompoundDrawables(likeImage, null, null, null);
                    listAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int statusCode, Map<String, List<String>> headers, String errorMessage) {
                    Toaster.showError(mContext, statusCode, errorMessage, true);
                }

                @Override
                public void onComplete(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String responseBody) {
                    // onComplete re-enables the view after both success and error.
                    triggerView.setEnabled(true);
                }

                @Override
                public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseBody) {
                    // No body parsing is needed, so onSuccess always receives null data.
                    return null;
                }
            });
        }

        @Override
        public void onItemClick(View itemView, ImageSetEntity trendItem) {
            // Within TrendItemActivity an item click does nothing, because that screen is already
            // showing the item.
            if(!(mContext instanceof TrendItemActivity))
                AppUtils.openTrendItem(mContext, trendItem.getId());
        }

        @Override
        public void onImageClick(View itemView, int photoIndex, ImageSetEntity trendItem) {
            // Only the detail screen opens the full image viewer, passing the id, target type "8"
            // and the tapped index; other screens open the detail screen.
            if(mContext instanceof TrendItemActivity){
                Intent msgIntent = new Intent(mContext, ImageSetShowActivity.class);
                msgIntent.putExtra("id", trendItem.getId());
                msgIntent.putExtra("target_type", String.valueOf(8));
                msgIntent.putExtra("index", photoIndex);
                mContext.startActivity(msgIntent);
            }else{
                AppUtils.openTrendItem(mContext, trendItem.getId());
            }
        }
    }
}
