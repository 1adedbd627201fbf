package cn.cyvetia.ph;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.mivolia.widgets.ZoomableImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;

/**
 * Shows a single image full screen. Tapping it toggles the description.
 */
public class ImageShowActivity extends BaseActivity implements
		ZoomableImageView.ClickListener {

	private Context mContext = null;

	private ZoomableImageView imageView = null;
	private TextView descView = null;

	private c_2 displayOptions = null;

	private String imagePath = null;
	private String description = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_show_activity);

		mContext = this;

		Intent intent = getIntent();
		// Without an intent or an image_path there is nothing to show, so the activity closes.
		if (intent == null) {
			finish();
		} else {
			imagePath = intent.getStringExtra("image_path");
			description = intent.getStringExtra("desc1");
			if (TextUtils.isEmpty(imagePath)) {
				finish();
			} else {
				displayOptions = new c_2.a_2()
						.eP(R.mipmap.default_square)
						.eQ(R.mipmap.default_square)
						.eR(R.mipmap.default_square).aX(true)
						.aY(true).a(Bitmap.Config.RGB_565).ym();
				imageView = (ZoomableImageView) findViewById(R.id.image_show_activity_image);
				imageView.setClickCallback(this);
				d_2.yn().a(imagePath,
						displayOptions, new com.b.a.b.f.a_2() {
							@Override
							public void a(String s, View view) {

							}

							@Override
							public void a(String s, View view,
									Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
							}

							@Override
							public void a(String s, View view,
									com.b.a.b.a.b_2 failReason) {
								// If loading fails, the placeholder image is shown.
								imageView
										.setImageResource(R.mipmap.default_square);
							}

							@Override
							public void b(String s, View view) {
							}
						});

				descView = (TextView) findViewById(R.id.image_show_activity_desc1);
				// Only null hides the description. An empty string leaves the view visible but
				// blank.
				if (description != null) {
					descView.setVisibility(View.VISIBLE);
					descView.setText(description);
				} else {
					descView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick() {
		// Each tap flips the description between visible and gone.
		if (descView.getVisibility() == View.VISIBLE) {
			descView.setVisibility(View.GONE);
		} else {
			descView.setVisibility(View.VISIBLE);
		}

	}

}
