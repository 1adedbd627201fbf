/*
 * Lists the user's image-set trends with pull-to-refresh and paged loading, all driven by
 * ImageSetPresenter. The presenter owns the list the adapter displays. The refresh layout and list
 * view trigger refresh and loadMore, and the presenter answers through the ImageSetView callbacks,
 * which toggle auto-loading and redraw. A long press offers delete or a visibility change, each
 * confirmed in a second dialog before the presenter acts. The chosen visibility is kept in the
 * presenter and saved across recreation.
 */
package cn.cyvetia.ph.trends;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.trend.MyTrendListAdapter;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.presenter.publish.ImageSetPresenter;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class MyTrendActivity extends BaseActivity implements ImageSetPresenter.ImageSetView {
	private PtrClassicFrameLayout refreshLayout = null;
	private GetMoreListView listView = null;

	private MyTrendListAdapter adapter = null;

	private ImageSetPresenter presenter = new ImageSetPresenter(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_trend_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_my_trend_activity_issue:
				// Scope and owner id come from this activity's own create_type and act_id extras,
				// so the issue screen targets the same owner.
				AppUtils.openIssueTrend(mContext, presenter.getScope(), presenter.getOwnerId());
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the pending visibility choice is saved; the list itself is reloaded by the refresh
		// that initViews starts.
		outState.putInt("power", presenter.getPower());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_list_activity);

		initData(savedInstanceState);

		initViews();
	}

	private void initData(Bundle savedInstanceState) {
		// Set here so the adapter and the dialogs below get this activity as their context.
		mContext = this;

		Intent intent = getIntent();
		presenter.setScope(intent.getIntExtra("create_type", 0));
		presenter.setOwnerId(intent.getStringExtra("act_id"));

		if (savedInstanceState != null) {
			// Restores the choice made in the visibility dialog, so recreation between picking and
			// confirming keeps it.
			presenter.setPower(savedInstanceState.getInt("power"));
		}

		// The adapter shares presenter.getImageSets(), so presenter changes show up after
		// notifyDataChanged.
		adapter = new MyTrendListAdapter(mContext, presenter.getImageSets());
	}

	private void initViews() {
		initToolbar(R.id.common_list_activity_toolbar);

		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
		PtrHelper.setupHeader(mContext, refreshLayout);
		refreshLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				presenter.refresh();
			}
		});

		listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
		listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
			@Override
			public void onLoadMore() {
				presenter.loadMore();
			}
		});
		listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes the presenter's list directly; the detail screen is
				// opened by the set's id.
				ImageSetEntity entity = presenter.getImageSets().get(position);
				AppUtils.openTrendItem(mContext, entity.getId());
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured as final so the nested dialog listeners act on the set that was
				// pressed.
				final ImageSetEntity imageSet = presenter.getImageSets().get(position);

				com.alertdialogpro.AlertDialogPro.Builder alertDialog = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
				alertDialog.setItems(R.array.kb_resource_action_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								com.alertdialogpro.AlertDialogPro.Builder alertDialog = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
								alertDialog.setMessage("要删除该动态吗？");
								alertDialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										presenter.removeImageSet(imageSet);
									}
								});
								alertDialog.setNegativeButton(R.string.cancel_label, null);
								alertDialog.create().show();
								break;
							case 1:
								alertDialog = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
								// The dialog starts on the set's current visibility, mapped to a
								// list index by AppUtils.clampAccessType. Each tap stores the tapped
								// index in the presenter, and nothing is sent until confirm.
								presenter.setPower(AppUtils.clampAccessType(imageSet.getPower()));
								alertDialog.setSingleChoiceItems(R.array.power_type_label, AppUtils.clampAccessType(imageSet.getPower()), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										presenter.setPower(which);
									}
								});
								alertDialog.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Sends using the visibility the tap listener above stored
										// in the presenter.
										presenter.updatePower(imageSet);
									}
								});
								alertDialog.setNegativeButton(R.string.cancel_label, null);
								alertDialog.create().show();
								break;
						}
					}
				});
				alertDialog.show();
				return true;
			}
		});
		// Deferred through mHandler so the first refresh starts after initViews returns, not
		// during view setup.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh();
			}
		});
	}

	@Override
	public void onRefreshFailed() {
		refreshLayout.refreshComplete();
	}

	@Override
	public void onLoadMoreFailed() {
		// Ends the current load-more round so another one can be requested.
		listView.getMoreComplete();
	}

	@Override
	public void showNoMoreData() {
		// Auto-loading at the end of the list is switched off here and back on in showHasMore, as
		// the presenter reports whether more pages exist.
		listView.disableAutoLoad();
	}

	@Override
	public void showHasMore() {
		listView.enableAutoLoad();
	}

	@Override
	public void notifyDataChanged() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onImageSetRemoved(ImageSetEntity imageSet) {
		Toaster.showSuccess("删除成功");
		// The set is flagged as deleted but stays in the list, so the positions of other rows
		// remain valid.
		imageSet.setDeleted(1);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPowerUpdated(ImageSetEntity imageSet, int power) {
		Toaster.showSuccess("修改权限成功");
		// Writes the confirmed visibility into the local entity so the row redraws without a
		// refresh.
		imageSet.setPower(power);
		adapter.notifyDataSetChanged();
	}
}
