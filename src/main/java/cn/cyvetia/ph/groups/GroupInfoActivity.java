/*
 * Shows a group's address, desc1 and show1 fields and lets the user named by the intent's user_id
 * edit them. A pull-to-refresh, started automatically just after creation, loads the fields
 * through GroupApi.getGroupInfo. Tapping a row opens AddressActivity or TextareaActivity for a
 * result. The returned address is sent to GroupApi.updateGroup, and its label changes only when
 * TextViewCallback sees success; returned desc1 and show1 text goes straight into its view. The
 * refresh handler and the load callback share firstLoad, which switches loading from foreground to
 * background after the first success, and the content stays hidden until then.
 */
package cn.cyvetia.ph.groups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvetia.api.GroupApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.AddressActivity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupInfoActivity extends BaseActivity {

  private Context mContext = null;
  private PtrClassicFrameLayout refreshLayout = null;
  private ScrollView contentScroll = null;
  private TextView addressText = null;
  private TextView desc1Text = null;
  private TextView show1Text = null;
  /**
   * Stays true until a load succeeds, so a failed first load is retried in the foreground.
   */
  private boolean firstLoad = true;
  private String groupId = null;
  private String userId = null;
  /**
   * Full address string from the server or from AddressActivity; the label shows only
   * AppUtils.splitLocationLabel of it.
   */
  private String address = null;

  /**
   * These compile-time constants are the case labels in onActivityResult, so each editor needs its
   * own value.
   */
  private final int addressRequestCode = 100;
  private final int desc1RequestCode = 200;
  private final int show1RequestCode = 300;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_info_activity);
    // Must run before initViews, which passes mContext to PtrHelper.setupHeader and the listeners.
    readIntent(savedInstanceState);
    initViews();
  }

  private void readIntent(Bundle savedInstanceState) {
    mContext = this;
    Intent intent = getIntent();
    groupId = intent.getStringExtra("group_id");
    userId = intent.getStringExtra("user_id");
  }

  private void initViews() {
    initToolbar(R.id.group_info_activity_toolbar);
    refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.group_info_activity_container);
    PtrHelper.setupHeader(mContext, refreshLayout);
    refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // The first load runs in the foreground, later refreshes in the background
        if (!firstLoad) {
          loadGroupInfo(true);
        } else {
          loadGroupInfo(false);
        }
      }
    });
    contentScroll = (ScrollView) findViewById(R.id.group_info_activity_scroll_content);
    // Hidden until a load succeeds, so blank fields are never shown.
    contentScroll.setVisibility(View.GONE);
    addressText = (TextView) findViewById(R.id.group_info_text_address);
    findViewById(R.id.group_info_relative_address).setOnClickListener(itemClickListener);
    desc1Text = (TextView) findViewById(R.id.group_info_text_desc1);
    findViewById(R.id.group_info_relative_desc1).setOnClickListener(itemClickListener);
    show1Text = (TextView) findViewById(R.id.group_info_text_show1);
    findViewById(R.id.group_info_relative_show1).setOnClickListener(itemClickListener);

    // The first load is started through the same refresh handler, posted 100 ms later rather than
    // called directly.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshLayout.autoRefresh();
      }
    }, 100L);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK is handled; a cancelled editor leaves every view unchanged.
    if (resultCode == RESULT_OK) {
      String stringExtra = null;
      switch (requestCode) {
        case addressRequestCode:
          // The field is set before the server confirms, while the label keeps its old text until
          // TextViewCallback succeeds with the label computed here.
          address = data.getStringExtra("address");
          Map<String, String> paramMap = new HashMap<>();
          paramMap.put("address", address);
          GroupApi.updateGroup(groupId, paramMap,
              new TextViewCallback(mContext, addressText, AppUtils.splitLocationLabel(address)));
          break;
        case desc1RequestCode:
          // No request is made here; the view just shows the text the editor returned.
          stringExtra = data.getStringExtra("text");
          desc1Text.setText(stringExtra);
          break;
        case show1RequestCode:
          stringExtra = data.getStringExtra("text");
          show1Text.setText(stringExtra);
          break;
        default:
          break;
      }
    }
    // Called for every request code and result, handled or not.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Only the user given in the intent, when logged in, may edit the fields
      if (!userId.equals(UserApi.getInstance().getUser().getId())) {
        return;
      }
      switch (v.getId()) {
        case R.id.group_info_relative_address:
          Intent addressIntent = new Intent(mContext, AddressActivity.class);
          startActivityForResult(addressIntent, addressRequestCode);
          break;
        case R.id.group_info_relative_desc1:
          Intent desc1Intent = new Intent(mContext, TextareaActivity.class);
          // Tells TextareaActivity the field name, a 512-character limit, the error and title
          // string resources, the group and the current text to start from.
          desc1Intent.putExtra("command", 2);
          desc1Intent.putExtra("field", "desc1");
          desc1Intent.putExtra("length", 512);
          desc1Intent.putExtra("error", R.string.desc1_error_label);
          desc1Intent.putExtra("title", R.string.user_info_edit_desc1_label);
          desc1Intent.putExtra("create_type", 3);
          desc1Intent.putExtra("group_id", groupId);
          desc1Intent.putExtra("text", desc1Text.getText().toString());
          startActivityForResult(desc1Intent, desc1RequestCode);
          break;
        case R.id.group_info_relative_show1:
          Intent show1Intent = new Intent(mContext, TextareaActivity.class);
          show1Intent.putExtra("command", 2);
          show1Intent.putExtra("field", "show1");
          show1Intent.putExtra("length", 512);
          show1Intent.putExtra("error", R.string.show1_error_label);
          show1Intent.putExtra("title", R.string.user_info_edit_show1_label);
          show1Intent.putExtra("create_type", 3);
          show1Intent.putExtra("group_id", groupId);
          show1Intent.putExtra("text", show1Text.getText().toString());
          startActivityForResult(show1Intent, show1RequestCode);
          break;
        default:
          break;
      }
    }
  };

  private void loadGroupInfo(final boolean isBackground) {
    // Each call asks for these four fields; only address, desc1 and show1 are shown.
    GroupApi.getGroupInfo(isBackground, groupId, "create_time,address,desc1,show1",
        new JsonRequestCallback<ImGroupEntity>() {
          @Override
          public void onStart() {
          }

          @Override
          public ImGroupEntity parseResponse(boolean isJsonResponse,
              int statusCode, Map<String, List<String>> headers,
              String responseString) {
            // The whole response body is parsed into one ImGroupEntity.
            return new Gson().fromJson(responseString,
                ImGroupEntity.class);
          }

          @Override
          public void onSuccess(int statusCode,
              Map<String, List<String>> headers, ImGroupEntity responseEntity) {
            // Keeps the full address so a later edit starts from the server value.
            address = responseEntity.getAddress();
            addressText.setText(AppUtils.splitLocationLabel(address));
            desc1Text.setText(responseEntity.getDesc1());
            show1Text.setText(responseEntity.getShow1());
            contentScroll.setVisibility(View.VISIBLE);
            // Cleared only here, so later pulls run loadGroupInfo(true) in the background.
            firstLoad = false;
          }

          @Override
          public void onError(int statusCode,
              Map<String, List<String>> headers, String errorResponse) {
            // The application context is passed to the error toast.
            Toaster.showError(mContext.getApplicationContext(), statusCode, errorResponse, true);
          }

          @Override
          public void onComplete(boolean isBackground, int statusCode,
              Map<String, List<String>> headers, String errorResponse) {
            // onSuccess and onError leave the header running; this is where the pull-to-refresh
            // spinner stops.
            refreshLayout.refreshComplete();
          }
        });
  }

  /**
   * Request callback that, on success, writes a text fixed at construction into a view and ignores
   * the response body; on error it shows a toast.
   */
  public static class TextViewCallback implements JsonRequestCallback<String> {

    private Context mContext = null;
    private TextView textView = null;
    /**
     * The text shown on success, computed before the request is sent.
     */
    private String text = null;

    public TextViewCallback(Context context, TextView textView, String text) {
      this.mContext = context;
      this.textView = textView;
      this.text = text;
    }

    @Override
    public void onSuccess(int statusCode, Map<String, List<String>> headers, String responseEntity) {
      textView.setText(text);
    }

    @Override
    public void onError(int statusCode, Map<String, List<String>> headers, String errorResponse) {
      Toaster.showError(mContext, statusCode, errorResponse, true);
    }

    @Override
    public void onStart() {}

    @Override
    public void onComplete(boolean isBackground, int statusCode,
        Map<String, List<String>> headers, String errorResponse) {}

    @Override
    public String parseResponse(boolean isJsonResponse, int statusCode,
        Map<String, List<String>> headers, String responseString) {
      return null;
    }
  }
}
