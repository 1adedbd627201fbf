/*
 * Shows the current user's groups in a pull-to-refresh list. A pull, or the automatic one shortly
 * after start-up, calls loadGroups, which asks GroupApi.getMyGroups for the list. The Gson-parsed
 * result replaces the contents of the groups list that the adapter was built with. Tapping a group
 * opens GroupCenterActivity, tapping its avatar opens GroupSpaceActivity, and the toolbar menu
 * opens GroupCreateActivity.
 */
package cn.cyvetia.ph.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cn.cyvetia.imgroup.ImGroupListAdapter;
import cn.cyvetia.api.GroupApi;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.groups.GroupCenterActivity;
import cn.cyvetia.ph.groups.GroupCreateActivity;
import cn.cyvetia.ph.groups.GroupSpaceActivity;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserGroupActivity extends BaseActivity implements ImGroupListAdapter.OnGroupItemClickListener {
	private Context mContext = null;
	private PtrClassicFrameLayout refreshLayout = null;
	private ListView listView = null;
	private ImGroupListAdapter adapter = null;
	/**
	 * The one list instance handed to the adapter; it is updated in place and never reassigned.
	 */
	private List<ImGroupEntity> groups = null;
	/**
	 * Set to false only after a successful load, so a failed first load still passes false on the
	 * next pull.
	 */
	private boolean firstLoad = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_group_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case R.id.menu_user_group_create:
			Intent intent = new Intent(mContext, GroupCreateActivity.class);
			startActivity(intent);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list_activity);
		initData();
		initView();
	}

	private void initData() {
		mContext = this;
		groups = new ArrayList<ImGroupEntity>();
		adapter = new ImGroupListAdapter(mContext, groups);
		adapter.setListener(this);
	}

	private void initView() {
		initToolbar(R.id.common_list_activity_toolbar);
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
		PtrHelper.setupHeader(mContext, refreshLayout);
		refreshLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The first load passes false to getMyGroups and later pulls pass true.
				if (!firstLoad) {
					loadGroups(true);
				} else {
					loadGroups(false);
				}
			}
		});

		listView = (ListView) findViewById(R.id.common_list_activity_list);
		listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
		listView.setAdapter(adapter);

		// Trigger the first load once the layout is ready
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Starts the header animation and calls onRefreshBegin, which makes the first
				// loadGroups call without a manual pull.
				refreshLayout.autoRefresh();
			}
		}, 100);
	}

	private void loadGroups(boolean refresh) {
		GroupApi.getMyGroups(refresh, new JsonRequestCallback<List<ImGroupEntity>>() {
			@Override
			public void onStart() {

			}

			@Override
			public List<ImGroupEntity> parseResponse(boolean success, int statusCode,
					Map<String, List<String>> headers, String rawResponse) {
				Gson gson = new Gson();
				// A TypeToken is needed because the target is a generic List, whose element type
				// would otherwise be lost to erasure.
				return gson.fromJson(rawResponse, new TypeToken<List<ImGroupEntity>>(){}.getType());
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, List<ImGroupEntity> response) {
				// Cleared and refilled instead of replaced, since the adapter was created with
				// this same list object; notifyDataSetChanged then redraws it.
				groups.clear();
				groups.addAll(response);
				adapter.notifyDataSetChanged();
				firstLoad = false;
			}

			@Override
			public void onError(int statusCode, Map headers, String rawResponse) {
				Toaster.showError(mContext, statusCode, rawResponse, true);
			}

			@Override
			public void onComplete(boolean success, int statusCode, Map headers, String rawResponse) {
				// Runs after success and error alike, so the refresh header always closes.
				refreshLayout.refreshComplete();
			}
		});
	}

	@Override
	public void onItemClick(ImGroupEntity group, View v) {
		Intent intent = new Intent(mContext, GroupCenterActivity.class);
		// The group's id is the only thing the group center screen receives.
		intent.putExtra("group_id", group.getId());
		startActivity(intent);
	}

	@Override
	public void onAvatarClick(ImGroupEntity user, View v) {
		Intent intent = new Intent(mContext, GroupSpaceActivity.class);
		// The avatar handler passes the entity's id and user id, plus a fixed type of 3, to the
		// space screen.
		intent.putExtra("id", user.getId());
		intent.putExtra("user_id", user.getUser_id());
		intent.putExtra("type", 3);
		startActivity(intent);
	}
}
