/*
 * Fills the image-set screen inherited from ImageSetBaseActivity with the pictures of one news
 * item. When the base class calls onContentReady, the item is fetched by id from NewsApi. The
 * progress bar is shown in onStart and hidden in onComplete. On success the title fields and the
 * image list are replaced, and the content is revealed.
 */
package cn.cyvetia.ph.news;

import android.view.View;

import cn.cyvetia.api.NewsApi;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.ImageSetBaseActivity;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsImageSetActivity extends ImageSetBaseActivity {

    @Override
    protected void onContentReady() {
        NewsApi.getNewsItem(id, new JsonRequestCallback<JSONObject>() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                  JSONObject data) throws JSONException {
                handleJson(statusCode, headers, data);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode,
                                   Map<String, List<String>> headers, String jsonString) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String detail) {
                Toaster.showError(mContext, statusCode, detail, true);
                // Any request error shows a toast and then closes the screen, because there is
                // nothing to display.
                finish();
            }

            @Override
            public JSONObject parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers,
                                        String jsonString) throws JSONException {
                // The whole response is kept as a JSONObject, and handleJson reads its fields by
                // name.
                return new JSONObject(jsonString);
            }

            public void handleJson(int statusCode, Map<String, List<String>> headers,
                                   JSONObject data)
                    throws JSONException {
                // getString throws JSONException when a key is missing, so a response without
                // name, time1 or content stops handleJson before anything is shown.
                mName = data.getString("name");
                mSubtitle = data.getString("time1");
                // The content field is itself a string that is turned into a list of FileEntity.
                String content = data.getString("content");
                List<FileEntity> fileEntities = new Gson().fromJson
                        (content,
                                new com.google.gson.reflect.TypeToken<List<FileEntity>>() {
                                }.getType());
                // An empty image list leaves items untouched and never calls showContent.
                if (fileEntities.size() != 0) {
                    items.clear();
                    items.addAll(fileEntities);
                    pagerAdapter.notifyDataSetChanged();

                    // The description shown first belongs to the image at position 0.
                    descText.setText(items.get(0).getDesc1());
                    showContent();
                }
            }
        });
    }

}
