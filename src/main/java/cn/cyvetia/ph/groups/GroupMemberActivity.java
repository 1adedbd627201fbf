/*
 * Lists the members of the group named by the intent's group_id, with pull-to-refresh and
 * load-more paging; tapping a member opens their user space. loadMembers serves both paths. A
 * reset asks for page 1 and replaces the list, and a load-more asks for the current page and
 * appends to it. The handlers and callback share page, members and firstLoad, and page moves
 * forward only on success. The first load starts about 100 ms after creation.
 */
package cn.cyvetia.ph.groups;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.api.GroupFriendApi;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.social.UserGroupFriendAdapter;
import cn.cyvetia.util.AppUtils;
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

public class GroupMemberActivity extends BaseActivity {

  private Context mContext = null;
  private PtrClassicFrameLayout refreshLayout = null;
  private GetMoreListView memberList = null;
  private UserGroupFriendAdapter memberAdapter = null;
  private List<UserEntity> members = null;
  private String group_id = null;
  /**
   * Next page a load-more will request; it starts at 1.
   */
  private int page = 1;
  /**
   * Also the threshold for turning auto-load on: only a full page suggests more.
   */
  private int pageSize = 20;
  private boolean firstLoad = true;


  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_list_activity);
    readIntent();
    initViews();
  }

  private void readIntent() {
    mContext = this;
    group_id = getIntent().getStringExtra("group_id");
    // Without group_id the activity is finished and no list or adapter is created.
    if (group_id == null) {
      finish();
    } else {
      members = new ArrayList<>();
      memberAdapter = new UserGroupFriendAdapter(mContext, members);
    }
  }

  private void initViews() {
    initToolbar(R.id.common_list_activity_toolbar);
    refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
    PtrHelper.setupHeader(mContext, refreshLayout);
    refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // Every pull resets to page 1; only the first one passes false for showProgressBar.
        if (!firstLoad) {
          loadMembers(true, true);
        } else {
          loadMembers(true, false);
        }
      }
    });
    memberList = (GetMoreListView) findViewById(R.id.common_list_activity_list);
    memberList.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
      @Override
      public void onLoadMore() {
        // Appends the next page without a progress bar.
        loadMembers(false, false);
      }
    });
    memberList.setEmptyView(findViewById(R.id.common_list_activity_empty));
    memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index members directly because the adapter wraps the same list.
        UserEntity entity = members.get(position);
        AppUtils.openUserSpace(GroupMemberActivity.this, entity.getId());
      }
    });
    memberList.setAdapter(memberAdapter);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshLayout.autoRefresh();
      }
    }, 100L);
  }

  private void loadMembers(final boolean reset, final boolean showProgressBar) {
    GroupFriendApi.getGroupFriends(showProgressBar, group_id, reset ? 1 : page, pageSize,
        new JsonRequestCallback<List<UserEntity>>() {
          @Override
          public void onStart() {
          }

          @Override
          public List<UserEntity> parseResponse(boolean isJsonResponse,
              int statusCode, Map<String, List<String>> headers,
              String responseString) {
            return (List<UserEntity>) new Gson().fromJson(responseString, new TypeToken<List<UserEntity>>(){}.getType());
          }

          @Override
          public void onSuccess(int statusCode,
              Map<String, List<String>> headers, List<UserEntity> responseEntity) {
            // A reset drops old entries; page goes to 1 and then page ++ makes it 2, so the next
            // load-more asks for page 2.
            if (reset) {
              members.clear();
              page = 1;
            }
            members.addAll(responseEntity);
            memberAdapter.notifyDataSetChanged();
            // A full page means there may be more members to load
            if (responseEntity.size() == pageSize) {
              memberList.enableAutoLoad();
            } else {
              memberList.disableAutoLoad();
            }
            // Example: a reset returns 20, so there are 20 members, auto-load is on and page is 2;
            // a load-more then returns 7, giving 27 members, auto-load off and page 3.
            page ++;
            firstLoad = false;
          }

          @Override
          public void onError(int statusCode,
              Map<String, List<String>> headers, String errorResponse) {
            Toaster.showError(mContext, statusCode, errorResponse, true);
          }

          @Override
          public void onComplete(boolean isBackground, int statusCode,
              Map<String, List<String>> headers, String errorResponse) {
            // Each mode ends its own indicator: the refresh header for a reset, the list footer
            // for a load-more.
            if (reset) refreshLayout.refreshComplete();
            else memberList.getMoreComplete();
          }
        });
  }
}
