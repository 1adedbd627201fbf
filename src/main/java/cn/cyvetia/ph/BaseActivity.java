/*
 * Base activity for the app's screens: it hands itself to EventBus in onCreate and onDestroy,
 * cancels HttpClient requests on pause and clears queued handler work on stop. Any BaseHolder
 * event clears the current user and redirects to login. The default ResultHandler shows request
 * errors as toasts. The toolbar helpers store the toolbar in mToolbar for later title changes.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.ResultHandler;
import cn.cyvetia.model.base.BaseHolder;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.HttpClient;
import cn.cyvetia.util.Toaster;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity implements ResultHandler {

  /**
   * Both fields point to this activity, so anonymous classes in subclasses can use them where this
   * would mean the inner object.
   */
  protected Context mContext = this;
  protected AppCompatActivity activity2 = this;
  protected Handler mHandler = new Handler();
  protected Toolbar mToolbar = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause() {
    HttpClient.getInstance().cancelAll();
    super.onPause();
  }

  @Override
  protected void onStop() {
    // Passing null removes every posted callback and message, so delayed work on mHandler does not
    // run after the activity stops.
    mHandler.removeCallbacksAndMessages(null);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BaseHolder holder) {
    UserApi.getInstance().setUser(null);
    AppUtils.redirectToLogin(mContext);
  }

  public Toolbar getToolbar() {
    return this.mToolbar;
  }

  protected Toolbar initToolbar(int res) {
    mToolbar = (Toolbar) this.findViewById(res);
    this.setSupportActionBar(mToolbar);
    return mToolbar;
  }

  protected Toolbar initToolbarWithTitle(int res, String title) {
    mToolbar = (Toolbar) this.findViewById(res);
    mToolbar.setTitle(title);
    this.setSupportActionBar(mToolbar);
    return mToolbar;
  }

  public void setToolbarTitleRes(int res) {
    // initToolbar or initToolbarWithTitle must run first, or mToolbar is null.
    mToolbar.setTitle(res);
  }

  public void setToolbarTitle(String title) {
    mToolbar.setTitle(title);
  }

  @Override
  public void onResult(int statusCode, Map<String, List<String>> headers, String body) {
    Toaster.showError(mContext, statusCode, body, true);
  }
}
