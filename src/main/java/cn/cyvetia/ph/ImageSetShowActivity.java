/*
 * Fills an image-set screen whose views and state come from ImageSetBaseActivity. onContentReady
 * requests one set by id with the fields id, time1, name and content, and loads the parsed images
 * into the shared items list and pager. name becomes mName, time1 becomes mSubtitle, and the first
 * image's description is shown. A failed request shows an error and closes the screen.
 */
package cn.cyvetia.ph;

import android.view.View;

import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSetShowActivity extends ImageSetBaseActivity {

	@Override
	protected void onContentReady() {
		ImageSetApi.getImageSetItem(id, "id,time1,name,content", new JsonRequestCallback<JSONObject>() {

			@Override
			public JSONObject parseResponse(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString)
					throws JSONException {
				return new JSONObject(responseString);
			}

			@Override
			public void onStart() {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onComplete(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject json) throws JSONException {
				mName = json.getString("name");
				mSubtitle = json.getString("time1");
				Gson gson = new Gson();
				// content holds a JSON array inside a string, so it is read with getString and
				// then parsed by Gson into FileEntity objects.
				List<FileEntity> imageList = gson.fromJson(json.getString("content"), new TypeToken<List<FileEntity>>() {
				}.getType());
				// An empty list leaves items, the pager and the description unchanged, and
				// showContent is never called.
				if (imageList.size() != 0) {
					// Clearing before addAll replaces earlier entries instead of appending to
					// them. notifyDataSetChanged must follow so the pager picks up the new list.
					items.clear();
					items.addAll(imageList);
					pagerAdapter.notifyDataSetChanged();
					descText.setText(items.get(0).getDesc1());
					showContent();
				}
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
				Toaster.showError(mContext, statusCode, responseString, true);
				finish();
			}
		});
	}

}
