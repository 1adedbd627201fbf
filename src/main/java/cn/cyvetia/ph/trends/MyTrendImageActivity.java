/*
 * Previews one trend image, edits its caption and hands both back to the caller. Intent extras
 * give the scope, the image's index in the caller's list (-1 for a new image), its URL or local
 * path, and its caption. On confirm, a local file is uploaded through ImageUploadPresenter and the
 * uploaded URL is returned once onUploaded reports success. A remote URL is returned at once,
 * together with its index. Backing out with unsaved changes asks first, and discarding deletes a
 * local file.
 */
package cn.cyvetia.ph.trends;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.presenter.publish.ImageUploadPresenter;
import cn.cyvetia.util.Toaster;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.FileUtils;
import com.mivolia.base.util.NetworkUtil;
import com.mivolia.base.util.ValidationUtils;

import java.io.File;

public class MyTrendImageActivity extends BaseActivity implements ImageUploadPresenter.ImageUploadView {
	private DisplayImageOptions displayOptions = null;
	private TextView descView = null;
	private ProgressBar progressBar = null;
	private ImageView imageView = null;

	private ProgressButton confirmButton = null;

	private ImageUploadPresenter presenter = new ImageUploadPresenter(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_trend_image_activity);

		initData();

		initViews();
	}

	private void initData() {
		Intent intent = getIntent();
		presenter.setScope(intent.getIntExtra("create_type", 0));
		// -1 marks a new image; any other value is the caller's list index and is sent back when a
		// remote image is confirmed.
		presenter.setIndex(intent.getIntExtra("index", -1));
		presenter.setImageUrl(intent.getStringExtra("image_url"));

		// RGB_565 stores two bytes per pixel with no alpha channel.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_square).showImageForEmptyUri(R.mipmap.default_square).showImageOnFail(R.mipmap.default_square).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initViews() {
		initToolbar(R.id.my_trend_image_activity_toolbar);

		descView = (TextView) findViewById(R.id.my_trend_image_activity_desc1);
		// The caption is prefilled only when the caller sent one.
		if (getIntent().getStringExtra("desc1") != null) {
			descView.setText(getIntent().getStringExtra("desc1"));
		}

		progressBar = (ProgressBar) findViewById(R.id.my_trend_image_activity_progress);

		imageView = (ImageView) findViewById(R.id.my_trend_image_activity_image);
		if (FileUtils.isNonHttpUrl(presenter.getImageUrl())) {
			ImageLoader.getInstance().displayImage("file://" + presenter.getImageUrl(), imageView, displayOptions);
		} else {
			ImageLoader.getInstance().displayImage(presenter.getImageUrl(), imageView, displayOptions);
		}

		confirmButton = (ProgressButton) findViewById(R.id.my_trend_image_activity_button_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This check comes before both paths, so even returning a remote image needs a
				// connection.
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					Toaster.showError(getString(R.string.no_network));
					return;
				}

				String desc = descView.getText().toString();
				// An empty caption skips the length check. A non-empty one must pass
				// ValidationUtils.isWithinMaxLength with 255; otherwise the hint toast shows and
				// nothing else happens.
				if (desc.length() == 0 || ValidationUtils.isWithinMaxLength(desc, 255)) {
					// Local images are uploaded first; remote ones are returned directly
					if (FileUtils.isNonHttpUrl(presenter.getImageUrl())) {
						// The upload name is the last path segment, e.g. "/tmp/pics/a.jpg" gives
						// "a.jpg"; the outcome arrives in onUploaded.
						presenter.uploadImage(new File(presenter.getImageUrl()).getName(), presenter.getImageUrl());
					} else {
						Intent intent = new Intent();
						intent.putExtra("index", presenter.getIndex());
						intent.putExtra("image_url", presenter.getImageUrl());
						intent.putExtra("desc1", desc);
						setResult(RESULT_OK, intent);
						finish();
					}

				} else {
					Toaster.showError(getString(R.string.my_trend_image_activity_desc1_hint));
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// A new image with any URL always counts as unsaved. An edited image counts only if its
		// caption differs from the caption it arrived with, so index 2 with an unchanged caption
		// goes straight back.
		boolean newImageUnsaved = presenter.getIndex() == -1 && !TextUtils.isEmpty(presenter.getImageUrl());
		boolean editImageUnsaved = presenter.getIndex() != -1 && !descView.getText().toString().contentEquals(getIntent().getStringExtra("desc1") == null ? "" : getIntent().getStringExtra("desc1"));

		if (newImageUnsaved || editImageUnsaved) {
			com.alertdialogpro.AlertDialogPro.Builder alertDialog = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
			alertDialog.setMessage(R.string.my_trend_image_activity_close_prompt_label);
			alertDialog.setPositiveButton(R.string.continue_edit_label, null);
			alertDialog.setNegativeButton(R.string.discard_label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a local file is deleted on discard; a remote image is left alone.
					if (FileUtils.isNonHttpUrl(presenter.getImageUrl())) {
						FileUtils.deleteFile(presenter.getImageUrl());
					}
					finish();
				}
			});
			alertDialog.create().show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The flag is cleared on every start and set on every stop, which tells the presenter
		// whether the screen is in the foreground.
		presenter.setCancelled(false);
	}

	@Override
	protected void onStop() {
		presenter.setCancelled(true);

		super.onStop();
	}

	@Override
	public void showUploading() {
		confirmButton.showLoadingState();
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUploadFailed() {
		confirmButton.showNormalState();
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onUploaded(boolean success, String url) {
		if (success) {
			Intent intent = new Intent();
			// No index extra is sent here, so the caller reads -1 and treats the upload as a new
			// image.
			intent.putExtra("image_url", url);
			intent.putExtra("desc1", descView.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// On failure only a toast is shown and the screen stays open.
			Toaster.showError(getString(R.string.upload_image_error_label));
		}
	}

	@Override
	public void onProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
