/*
 * Displays one image named by the intent in a zoomable view, with an optional caption that taps
 * show and hide. The intent must carry image_path. With no intent, or with an empty path, the
 * activity finishes and sets up nothing. The image loads through ImageLoader and falls back to
 * default_square on failure. The activity itself receives taps as the
 * ZoomableImageView.ClickListener.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.mivolia.widgets.ZoomableImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageShowActivity extends BaseActivity implements
		ZoomableImageView.ClickListener {

	private Context mContext = null;

	private ZoomableImageView imageView = null;
	private TextView descView = null;

	private DisplayImageOptions displayOptions = null;

	private String imagePath = null;
	private String description = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_show_activity);

		mContext = this;

		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			imagePath = intent.getStringExtra("image_path");
			description = intent.getStringExtra("desc1");
			// TextUtils.isEmpty treats both null and "" as empty, so a missing extra and an empty
			// string both close the screen.
			if (TextUtils.isEmpty(imagePath)) {
				finish();
			} else {
				displayOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.mipmap.default_square)
						.showImageForEmptyUri(R.mipmap.default_square)
						.showImageOnFail(R.mipmap.default_square).cacheInMemory(true)
						.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
				imageView = (ZoomableImageView) findViewById(R.id.image_show_activity_image);
				imageView.setClickCallback(this);
				ImageLoader.getInstance().loadImage(imagePath,
						displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String s, View view) {

							}

							@Override
							public void onLoadingComplete(String s, View view,
									Bitmap bitmap) {
								// The bitmap reaches the view only through these callbacks, so on
								// failure the placeholder is set by hand below.
								imageView.setImageBitmap(bitmap);
							}

							@Override
							public void onLoadingFailed(String s, View view,
									com.nostra13.universalimageloader.core.assist.FailReason failReason) {
								imageView
										.setImageResource(R.mipmap.default_square);
							}

							@Override
							public void onLoadingCancelled(String s, View view) {
							}
						});

				descView = (TextView) findViewById(R.id.image_show_activity_desc1);
				// Only a null desc1 hides the caption. An empty string leaves it visible with no
				// text.
				if (description != null) {
					descView.setVisibility(View.VISIBLE);
					descView.setText(description);
				} else {
					descView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Tap callback from the zoomable view. It flips the caption between VISIBLE and GONE, so
	 * repeated taps alternate between showing and hiding it.
	 */
	@Override
	public void onClick() {
		if (descView.getVisibility() == View.VISIBLE) {
			descView.setVisibility(View.GONE);
		} else {
			descView.setVisibility(View.VISIBLE);
		}

	}

}
