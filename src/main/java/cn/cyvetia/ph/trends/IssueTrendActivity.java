/*
 * Builds a new trend post. The user picks up to five tags, writes a caption, chooses a visibility
 * level and collects images, and then PublishPresenter.submit sends the post. The presenter owns
 * the tag and file lists, and this activity renders them. Grid actions and activity results change
 * the file list in place, then call notifyDataSetChanged so the grid adapter, which was given the
 * same list, redraws. Each editor screen opens with its own request code and its reply comes back
 * through onActivityResult. Tags and files survive recreation as JSON in the saved-state bundle.
 */
package cn.cyvetia.ph.trends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.widgets.ProgressButton;
import cn.mivolia.widgets.SGridView;
import cn.cyvetia.trend.FileListAdapter;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.entities.UtagEntity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.presenter.publish.PublishPresenter;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class IssueTrendActivity extends BaseActivity implements PublishPresenter.PublishView {
	private RadioGroup radioGroupPower = null;
	private TextView tagView1 = null;
	private TextView tagView2 = null;
	private TextView tagView3 = null;
	private TextView tagView4 = null;
	private TextView tagView5 = null;
	private EditText descEdit = null;
	private SGridView imageGrid = null;
	/**
	 * Holds the five tag views in display order so refreshTags can address them by index;
	 * initViews fills it.
	 */
	private List<TextView> tagViews = null;

	private ProgressButton confirmButton = null;

	/**
	 * Created with this activity as its PublishView, so the callbacks at the end of the class are
	 * how submit reports back.
	 */
	private PublishPresenter presenter = new PublishPresenter(this);

	private FileListAdapter imageAdapter = null;

	/**
	 * Request codes that route replies in onActivityResult; they are final with constant
	 * initializers, which lets them serve as switch case labels.
	 */
	private final int requestEditImage = 100;
	private final int requestPickImage = 102;
	private final int requestEditDesc = 200;
	private final int requestEditTags = 300;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Gson turns both lists into JSON strings; initData parses them back using TypeTokens for
		// the element types.
		outState.putString("tags", new Gson().toJson(presenter.getTags()));
		outState.putString("files", new Gson().toJson(presenter.getFiles()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.issue_trend_activity);

		// initData must run first, because initViews adds to tagViews, calls refreshTags and binds
		// imageAdapter, all of which initData creates or restores.
		initData(savedInstanceState);

		initViews();
	}

	private void initData(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Scope defaults to 0 when create_type is missing; it is later passed on to the new-image
		// editor.
		presenter.setScope(intent.getIntExtra("create_type", 0));
		presenter.setOwnerId(intent.getStringExtra("act_id"));

		// Restoring replaces the presenter's lists before the adapter is built, so the adapter
		// binds to the restored file list rather than a discarded one.
		if (savedInstanceState != null) {
			presenter.setTags(new Gson().fromJson(savedInstanceState.getString("tags"), new TypeToken<List<UtagEntity>>() {
			}.getType()));
			presenter.setFiles(new Gson().fromJson(savedInstanceState.getString("files"), new TypeToken<List<FileEntity>>() {
			}.getType()));
		}

		tagViews = new ArrayList<>();

		// The adapter shares presenter.getFiles(), so later add, remove and set calls on that list
		// appear after notifyDataSetChanged without rebuilding the adapter.
		imageAdapter = new FileListAdapter(mContext, presenter.getFiles());
	}

	private void initViews() {
		initToolbar(R.id.issue_trend_activity_toolbar);

		radioGroupPower = (RadioGroup) findViewById(R.id.issue_trend_activity_radio_group_power);

		tagView1 = (TextView) findViewById(R.id.issue_trend_activity_tag1);
		tagView2 = (TextView) findViewById(R.id.issue_trend_activity_tag2);
		tagView3 = (TextView) findViewById(R.id.issue_trend_activity_tag3);
		tagView4 = (TextView) findViewById(R.id.issue_trend_activity_tag4);
		tagView5 = (TextView) findViewById(R.id.issue_trend_activity_tag5);

		// All five views share one listener; tapping any of them opens the full tag selector.
		tagView1.setOnClickListener(tagClickListener);
		tagView2.setOnClickListener(tagClickListener);
		tagView3.setOnClickListener(tagClickListener);
		tagView4.setOnClickListener(tagClickListener);
		tagView5.setOnClickListener(tagClickListener);

		tagViews.add(tagView1);
		tagViews.add(tagView2);
		tagViews.add(tagView3);
		tagViews.add(tagView4);
		tagViews.add(tagView5);

		// Runs only after the list is filled, since refreshTags indexes tagViews 0 to 4.
		refreshTags();

		descEdit = (EditText) findViewById(R.id.issue_trend_activity_edit_desc1);
		descEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caption is edited on a separate screen, which receives the current text and
				// replies under requestEditDesc.
				AppUtils.openTextEditor(activity2, 1, 72, R.string.desc1_error_label, R.string.issue_trend_activity_edit_desc1_label, R.string.issue_trend_activity_desc1_hint, descEdit.getText().toString(), requestEditDesc);
			}
		});

		imageGrid = (SGridView) findViewById(R.id.issue_trend_activity_grid);
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions are used directly as indexes into presenter.getFiles(), here and
				// in the edit, delete and result paths, so the adapter's rows must line up with
				// that list.
				FileEntity entity = presenter.getFiles().get(position);
				if (position != 0) {
					final String url = entity.getUrl();
					final String desc1 = entity.getDesc1();
					AppUtils.openImageShow(mContext, url, desc1);
				} else {
					// The first cell opens the media picker
					MediaOptions options = new MediaOptions.Builder().selectPhoto().setShowCamera(false).setCropped(true).setAspectX(10).setAspectY(10).setFixAspectRatio(true).build();
					// The reply arrives under requestPickImage, which forwards the picked path to
					// the image editor.
					MediaPickerActivity.open(IssueTrendActivity.this, requestPickImage, options);
				}
			}
		});
		imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The first cell is the picker entry and has no edit or delete menu; returning
				// false leaves the long press unhandled.
				if (position == 0) {
					return false;
				}

				com.alertdialogpro.AlertDialogPro.Builder alertDialog = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
				alertDialog.setItems(R.array.image_set_handler_item_item_action, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								FileEntity entity = presenter.getFiles().get(position);
								// Passing position as the index makes the editor's reply update
								// this entry in place instead of appending a new one.
								AppUtils.openTrendImage(activity2, requestEditImage, position, entity.getUrl(), entity.getDesc1());
								break;
							case 1:
								com.alertdialogpro.AlertDialogPro.Builder deleteDialog = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
								deleteDialog.setMessage("要删除该动态图片吗？");
								deleteDialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Removes by the position captured at the long press; the
										// grid then redraws from the shortened list.
										presenter.getFiles().remove(position);
										imageAdapter.notifyDataSetChanged();
									}
								});
								deleteDialog.setNegativeButton(R.string.cancel_label, null);
								deleteDialog.create().show();
								break;
						}
					}
				});
				alertDialog.show();
				return true;
			}
		});

		confirmButton = (ProgressButton) findViewById(R.id.issue_trend_activity_button_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The presenter does the checks and the sending, reading the caption and
				// visibility through getDesc1 and getPower.
				presenter.submit();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled editor or picker changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case requestEditImage:
				// A reply without an index extra reads as -1 and is appended.
				// MyTrendImageActivity's upload path omits the index, so a freshly uploaded image
				// lands at the end. An edited image returned with index 3 overwrites the URL and
				// caption of file 3.
				int index = intent.getIntExtra("index", -1);
				String imageUrl = intent.getStringExtra("image_url");
				String desc1 = intent.getStringExtra("desc1");
				if (index < 0) {
					FileEntity entity = new FileEntity();
					entity.setUrl(imageUrl);
					entity.setDesc1(desc1);
					presenter.getFiles().add(entity);
				} else {
					FileEntity entity = presenter.getFiles().get(index);
					entity.setUrl(imageUrl);
					entity.setDesc1(desc1);
				}
				imageAdapter.notifyDataSetChanged();
				break;
			case requestPickImage:
				List<MediaItem> entities = MediaPickerActivity.getSelectedMedia(intent);
				// An empty pick shows a hint and keeps the current images.
				if (entities == null || entities.size() == 0) {
					Toaster.show(getString(R.string.image_choose_hint));
					break;
				}
				// Only the first picked item is used. It goes to the image editor under
				// requestEditImage, so the image joins the list only when that editor replies. An
				// empty path is skipped silently.
				MediaItem entity = entities.get(0);
				String path = entity.getPath(mContext);
				if (!TextUtils.isEmpty(path)) {
					AppUtils.openTrendImageUpload(activity2, requestEditImage, presenter.getScope(), path);
				}
				break;
			case requestEditDesc:
				String desc = intent.getStringExtra("text");
				descEdit.setText(desc);
				break;
			case requestEditTags:
				// The selector returns the whole tag list as JSON, which replaces the previous
				// selection rather than merging with it.
				List<UtagEntity> tags = new Gson().fromJson(intent.getStringExtra("tags"), new TypeToken<List<UtagEntity>>() {
				}.getType());
				presenter.setTags(tags);
				refreshTags();
				break;
		}
	}

	private View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.issue_trend_activity_tag1:
				case R.id.issue_trend_activity_tag2:
				case R.id.issue_trend_activity_tag3:
				case R.id.issue_trend_activity_tag4:
				case R.id.issue_trend_activity_tag5:
					// The current tags go out as JSON so the selector starts from them; its reply
					// lands under requestEditTags.
					AppUtils.openTrendSearchTag(activity2, new Gson().toJson(presenter.getTags()), true, requestEditTags);
					break;
			}
		}
	};

	private void refreshTags() {
		// Every view is hidden first, so views left over from a longer previous list disappear.
		for (int i = 0; i < tagViews.size(); i++) {
			tagViews.get(i).setVisibility(View.GONE);
		}
		// Below five tags the first view serves as the "add tag" entry
		if (presenter.getTags().size() < 5) {
			tagView1.setVisibility(View.VISIBLE);
			tagView1.setTextColor(getResources().getColor(R.color.blue));
			tagView1.setText("#" + getString(R.string.add_tag_label));
			// Tags shift one slot right, with tag i-1 shown in view i. With 2 tags, view 1 is the
			// add entry and views 2 and 3 show tags 0 and 1.
			for (int i = 1; i < presenter.getTags().size() + 1; i++) {
				TextView view = tagViews.get(i);
				view.setVisibility(View.VISIBLE);
				view.setText("#" + presenter.getTags().get(i - 1).getName());
			}
		} else {
			// With five tags, every view shows a tag and the add entry is gone. View 1 turns gray
			// here and goes back to blue once the count drops below five.
			tagView1.setTextColor(getResources().getColor(R.color.gray));
			for (int i = 0; i < presenter.getTags().size(); i++) {
				TextView view = tagViews.get(i);
				view.setVisibility(View.VISIBLE);
				view.setText("#" + presenter.getTags().get(i).getName());
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Runs each time the activity becomes visible again, including on return from the editor
		// screens.
		presenter.clearCache();
	}

	@Override
	public int getPower() {
		// The visibility level defaults to 2. It becomes 1 for the friend button and 0 for the
		// private button; any other checked id, or none, keeps 2.
		int power = 2;
		switch (radioGroupPower.getCheckedRadioButtonId()) {
			case R.id.issue_trend_activity_radio_group_power_friend:
				power = 1;
				break;
			case R.id.issue_trend_activity_radio_group_power_private:
				power = 0;
				break;
		}
		return power;
	}

	@Override
	public String getDesc1() {
		return descEdit.getText().toString();
	}

	@Override
	public void showDescInvalid() {
		// Error toasts for the caption and image-count failures the presenter reports.
		Toaster.showError(getString(R.string.issue_trend_activity_desc1_error));
	}

	@Override
	public void showNoFiles() {
		Toaster.showError(getString(R.string.issue_trend_activity_image_count_hint));
	}

	@Override
	public void showLoading() {
		// The loading state stays until onSubmitFailed restores the button or onSubmitSuccess
		// closes the screen.
		confirmButton.showLoadingState();
	}

	@Override
	public void onSubmitFailed() {
		confirmButton.showNormalState();
	}

	@Override
	public void onSubmitSuccess() {
		Toaster.showSuccess(getString(R.string.issue_success_label));
		finish();
	}
}
