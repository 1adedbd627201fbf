/*
 * Shows the signed-in user's profile header, counters and shortcut rows on a pager page, and
 * serves as the view for MinePresenter, which pushes profile data, upload progress and check-in
 * points back through the MineView callbacks. The view tree is inflated only while profileLoaded
 * is false; otherwise the cached view is detached from its old parent and returned again. Each
 * time the page is selected it switches between logged-in and logged-out headers and asks the
 * presenter for the profile until bindUser marks it loaded. Tapping the avatar opens a cropping
 * picker; the picked file goes to the presenter for upload, and a successful upload is then saved
 * through the presenter.
 */
package cn.cyvetia.ph.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.presenter.user.MinePresenter;
import cn.cyvetia.ph.BaseViewPagerFragment;
import cn.cyvetia.ph.MainActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.NetworkUtil;

import java.io.File;
import java.util.List;

public class MineFragment extends BaseViewPagerFragment implements MinePresenter.MineView {
  private MainActivity mainActivity = null;
  private View mView = null;
  private ProgressBar logoProgress = null;
  private ImageView logoView = null, vBadgeView = null;
  private TextView nicknameView = null, show1View = null,
      followsView = null, followedView = null, levelView = null, coinView = null;
  /**
   * Built at field initialisation with this fragment as its view, so presenter callbacks land on
   * the methods below.
   */
  private MinePresenter presenter = new MinePresenter(this);

  private DisplayImageOptions displayOptions = null;
  /**
   * Set by bindUser and cleared when the page is selected while logged out; it gates view
   * inflation, image-option setup and the profile request.
   */
  private boolean profileLoaded = false;

  public MineFragment() {
    // The final field declared further down is assigned here; onActivityResult matches the same
    // literal 102, so both must change together.
    requestCodeLogo = 102; // 上传头像的请求
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast requires the host to be a MainActivity; mContext is read only after super.onAttach
    // has run.
    mainActivity = (MainActivity) mContext;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (! profileLoaded) {
      // The default logo covers loading, empty-URL and failure cases; RGB_565 uses 2 bytes per
      // pixel instead of 4 at the cost of alpha.
      displayOptions= new DisplayImageOptions.Builder()
          .showImageOnLoading(R.mipmap.default_logo) // 下载时显示的图片
          .showImageForEmptyUri(R.mipmap.default_logo) // 没有图片资源时显示的图片
          .showImageOnFail(R.mipmap.default_logo) // 加载失败时显示的图片
          .cacheInMemory(true) // 缓存在内存
          .cacheOnDisk(true) // 缓存在SD卡
          .bitmapConfig(Bitmap.Config.RGB_565)
          .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
          .build();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // 展示菜单栏消息（签到）
    setHasOptionsMenu(true);
  }

  // 添加签到菜单
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.mine_fragment, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = true;

    switch (item.getItemId()) {
      case R.id.menu_mine_fragment_check_in:
        // 签到
        presenter.checkIn();
        break;
      default:
        // Unhandled items go to the superclass so other menu handlers still run.
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When the profile is already loaded the previous view and its cached field references are
    // reused as they are.
    if (! profileLoaded) {
      mView = inflater.inflate(R.layout.mine_fragment, container, false);
      logoProgress = (ProgressBar) mView.findViewById(R.id.mine_fragment_header_logo_progress);
      logoView = (ImageView) mView.findViewById(R.id.mine_fragment_header_logo);
      // Every clickable view shares one listener that dispatches on the view id.
      logoView.setOnClickListener(clickListener);
      vBadgeView = (ImageView) mView.findViewById(R.id.mine_fragment_header_v);
      nicknameView = (TextView) mView.findViewById(R.id.mine_fragment_header_nickname);
      show1View = (TextView) mView.findViewById(R.id.mine_fragment_header_show1);
      followsView = (TextView) mView.findViewById(R.id.mine_fragment_attention_counts);
      followedView = (TextView) mView.findViewById(R.id.mine_fragment_fan_counts);
      levelView = (TextView) mView.findViewById(R.id.mine_fragment_level);
      coinView = (TextView) mView.findViewById(R.id.mine_fragment_coin);
      mView.findViewById(R.id.mine_fragment_header_layout_has_login)
          .setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_header_not_login).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_header_arrow).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_attention_container).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_fan_container).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_linear_my_image_set).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_linear_my_subject).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_linear_my_comment).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_linear_my_favorite).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_bind_account).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_recharge).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_exchange_coin).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_file_center).setOnClickListener(clickListener);
      mView.findViewById(R.id.mine_fragment_setting).setOnClickListener(clickListener);
    }

    // A reused view may still be attached to its former container; adding a view that already has
    // a parent throws IllegalStateException, so it is detached first.
    ViewGroup mViewParent = (ViewGroup) mView.getParent();
    if(mViewParent!= null){
      mViewParent.removeView(mView);
    }

    return mView;
  }

  private final int requestCodeLogo;

  @Override
  protected void onPageSelected() {
    super.onPageSelected();

//    在actionbar上显示header
    mainActivity.getToolbar().setVisibility(View.VISIBLE);
    mainActivity.setToolbarTitleRes(R.string.mine_label);

    if (presenter.isLogin()) {
      mView.findViewById(R.id.mine_fragment_header_layout_has_login).setVisibility(View.VISIBLE);
      mView.findViewById(R.id.mine_fragment_header_not_login).setVisibility(View.GONE);
      // The profile is requested on each selection until bindUser sets profileLoaded.
      if (! profileLoaded) {
        presenter.loadUserInfo();
      }
    } else {
      // Logged out: avatar, badge and counters fall back to defaults, and clearing profileLoaded
      // makes the next login reload the profile.
      logoView.setImageResource(R.mipmap.default_logo);
      vBadgeView.setVisibility(View.GONE);
      mView.findViewById(R.id.mine_fragment_header_layout_has_login).setVisibility(View.GONE);
      mView.findViewById(R.id.mine_fragment_header_not_login).setVisibility(View.VISIBLE);
      followsView.setText(R.string.sl_line_through_label);
      followedView.setText(R.string.sl_line_through_label);
      levelView.setText(R.string.sl_line_through_label);
      coinView.setText(R.string.sl_line_through_label);
      profileLoaded = false;
    }
  }

  @Override
  public void bindUser(UserEntity user) {
    // A null or empty logo URL shows default_logo because of showImageForEmptyUri.
    ImageLoader.getInstance()
        .displayImage(user.getLogo_url(), logoView, displayOptions);

    // Any nonzero v value shows the badge.
    if (user.getV() != 0) {
      vBadgeView.setVisibility(View.VISIBLE);
    } else {
      vBadgeView.setVisibility(View.GONE);
    }

    nicknameView.setText(user.getNickname());

    if (! TextUtils.isEmpty(user.getShow1())) {
      show1View.setText(user.getShow1());
    } else {
      show1View.setText(R.string.default_user_show_label);
    }

    // Appending "" turns the numbers into text; passing an int to setText would be read as a
    // string resource id.
    followsView.setText(user.getFollows() + "");
    followedView.setText(user.getFolloweds() + "");
    levelView.setText(user.getLevel() + "");
    coinView.setText(user.getCoin() + "");

    // The password field is compared with "1" as a flag: an empty username opens the set-username
    // screen with that flag, while a username without the flag opens the set-password screen.
    if (TextUtils.isEmpty(user.getUsername())) {
      AppUtils.openSetUsername(mContext, "1".equals(user.getPassword()));
    } else if (! "1".equals(user.getPassword())) {
      AppUtils.openSetPassword(mContext);
    }

    // From here on, page selection skips the reload and onCreateView reuses the view.
    profileLoaded = true;
  }

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      switch (v.getId()) {
        case R.id.mine_fragment_header_arrow:
          // 点击编辑个人资料
          if (presenter.isLogin()) {
            AppUtils.openUserInfo(mContext);
          } else {
            AppUtils.redirectToLogin(mContext);
          }
          break;
        case R.id.mine_fragment_header_logo:
          // 上传头像
          if (presenter.isLogin()) {
            if (NetworkUtil.isNetworkAvailable(mContext)) {
              MediaOptions.Builder builder = new MediaOptions.Builder();
              // The aspect is X = width*10/height over Y = 10 with integer division, e.g. 300x200
              // gives 15:10, while 100x300 gives 3:10 instead of the exact 3.33:10.
              int width = mContext.getResources().getInteger(R.integer.logo_width);
              int height = mContext.getResources().getInteger(R.integer.logo_height);
              AppUtils.openMediaPicker(MineFragment.this, requestCodeLogo, builder
                  .selectPhoto()
                  .setCropped(true)
                  .setMultiple(false)
                  .setAspectX(width * 10 / height)
                  .setAspectY(10)
                  .setFixAspectRatio(true)
                  .build());
            } else {
              Toaster.show(getString(R.string.no_network));
            }
          }
          break;
        case R.id.mine_fragment_header_not_login:
          AppUtils.redirectToLogin(mContext);
          break;
        // This header is visible only when logged in, per onPageSelected, so no login check is
        // made here.
        case R.id.mine_fragment_header_layout_has_login:
          AppUtils.openUserInfo(mContext);
          break;
        case R.id.mine_fragment_attention_container:
          // 查看你的关注
          AppUtils.openAttention(mContext, presenter.getUserId());
          break;
        case R.id.mine_fragment_fan_container:
          // 查看你的粉丝
          AppUtils.openFans(mContext, presenter.getUserId(), 2);
          break;
        case R.id.mine_fragment_linear_my_image_set:
          // 你的贴图
          AppUtils.openMyTrend(mContext, 2, presenter.getUserId());
          break;
        case R.id.mine_fragment_linear_my_subject:
          // 你的专题
          AppUtils.openMySubject(mContext, 2, presenter.getUserId());
          break;
        case R.id.mine_fragment_linear_my_comment:
          // 点击查看你的评论
          AppUtils.openMyComment(mContext);
          break;
        case R.id.mine_fragment_linear_my_favorite:
          // 点击查看你收藏的信息
          AppUtils.openMyFavorite(mContext);
          break;
        case R.id.mine_fragment_bind_account:
          // 点击绑定账号
          AppUtils.openBindAccount(mContext);
          break;
        case R.id.mine_fragment_recharge:
          // 点击充值
          AppUtils.openRecharge(mContext);
          break;
        case R.id.mine_fragment_exchange_coin:
          // 点击兑换金币
          AppUtils.openExchange(mContext);
          break;
        case R.id.mine_fragment_file_center:
          // 点击下载
          AppUtils.openDownloads(mContext);
          break;
        case R.id.mine_fragment_setting:
          // 点击设置
          AppUtils.openSettings(mContext);
          break;
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed picks are ignored.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        // Matches requestCodeLogo.
        case 102:
          List<MediaItem> medias = MediaPickerActivity.getSelectedMedia(data);
          if (medias == null || medias.size() == 0) {
            Toaster.show(getString(R.string.image_choose_hint));
          } else {
            // Only the first item is used; an empty path is ignored without a message.
            String logoPath = medias.get(0).getPath(mContext);
            if (!TextUtils.isEmpty(logoPath)) {
              File logo = new File(logoPath);
              // The file's name and its full path are both passed to the upload.
              presenter.uploadLogo(logo.getName(), logoPath);
            }
          }
          break;
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Cleared on start and set on stop, so the presenter knows whether the fragment lies between
    // onStart and onStop.
    presenter.setStopped(false);
  }

  @Override
  public void onStop() {
    presenter.setStopped(true);
    super.onStop();
  }

  @Override
  public void showUploadProgress() {
    // Shown, updated and hidden by the presenter around the avatar upload.
    logoProgress.setVisibility(View.VISIBLE);
  }

  @Override
  public void hideUploadProgress() {
    logoProgress.setVisibility(View.GONE);
  }

  @Override
  public void onLogoUploaded(boolean success, String filename) {
    if (success) {
      // Success has the presenter save the uploaded file name; failure only shows a toast.
      presenter.saveLogo(filename);
    } else {
      Toaster.show(getString(R.string.upload_logo_error_label));
    }
  }

  @Override
  public void setUploadProgress(int progress) {
    logoProgress.setProgress(progress);
  }

  @Override
  public void showLogo(String filename) {
    // Uses the same options as bindUser, so the new avatar gets the same placeholders and caching.
    ImageLoader.getInstance()
        .displayImage(filename, logoView, displayOptions);
  }

  @Override
  public void showPoint(String point) {
    // 启动签到后显示积分的加减
    Toaster.show(mContext.getString(R.string.my_point_label) + point);
  }
}
