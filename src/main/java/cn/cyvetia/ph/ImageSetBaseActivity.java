/*
 * Base screen for paging through a set of images, with a description line, a comment bar and menu
 * actions for comments, download and favorites. onCreate reads the id, target type and start index
 * from the intent, then wires the pager, the description text and the CommentActionFragment, and
 * finally calls the onContentReady hook. items starts empty; the pager adapter and page listener
 * read it on demand, and showContent makes the pager and text visible and scrolls to mIndex.
 * Tapping an image toggles the bars, and a posted comment opens the comment screen.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.ZoomableImageView;
import cn.cyvetia.entities.FileEntity;
import cn.cyvetia.net.RawRequestCallback;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.HttpClient;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.ph.comments.CommentActionFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageSetBaseActivity extends BaseActivity implements ZoomableImageView.ClickListener, CommentActionFragment.ActionListener {

  /**
   * This hides BaseActivity's mContext and stays null until readIntent sets it, so it must not be
   * used before onCreate.
   */
  protected Context mContext = null;
  protected ViewPager viewPager = null;
  protected List<FileEntity> items = null;
  protected TextView descText = null;
  protected FragmentManager fragmentManager = null;
  protected CommentActionFragment commentFragment = null;
  protected ProgressBar progressBar = null;

  protected String id = null;
  protected String targetType = null;
  protected int mIndex = 0;
  protected String mName = null;
  protected String mSubtitle = null;

  private boolean mToolbarVisible = true;
  private int mCurrentPage = -1;

  /**
   * Each position gets a new ImageSetImageFragment built from that item's URL; getCount reads
   * items live, so items must not be null whenever the pager asks.
   */
  protected FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Fragment getItem(int position) {
      FileEntity fileEntity = items.get(position);
      return ImageSetImageFragment.newInstance(position, fileEntity.getUrl());
    }
  };

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // Skips positions past the end of items; for example, position 3 with 3 items keeps the old
      // description.
      if (position <= items.size() - 1) {
        descText.setText(items.get(position).getDesc1());
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_set_base_activity);
    readIntent();
    initViews();
    this.onContentReady();
  }

  private void readIntent() {
    mContext = this;
    Intent intent = getIntent();
    id = intent.getStringExtra("id");
    targetType = intent.getStringExtra("target_type");
    // With no index in the intent, the first image is used.
    mIndex = intent.getIntExtra("index", 0);

    items = new ArrayList<FileEntity>();
    fragmentManager = getSupportFragmentManager();
  }

  private void initViews() {
    initToolbar(R.id.image_set_base_toolbar);
    viewPager = (ViewPager) findViewById(R.id.image_set_base_pager_image_list);
    // The listener and adapter are set while items is still empty, so no pages appear until items
    // is filled.
    viewPager.setOnPageChangeListener(pageChangeListener);
    viewPager.setAdapter(pagerAdapter);
    descText = (TextView) findViewById(R.id.image_set_base_text_desc1);
    // The comment bar is a fragment declared in the layout and found by id; setTarget gives it
    // this screen's id and type, and setCallback routes its events here.
    commentFragment = (CommentActionFragment) fragmentManager.findFragmentById(R.id.image_set_base_comment_action_fragment);
    commentFragment.setTarget(this.id, this.targetType);
    commentFragment.setCallback(this);
    progressBar = (ProgressBar) findViewById(R.id.image_set_base_progressbar_loading);
  }

  protected void scrollToIndex() {
    // Scrolls with animation; ViewPager clamps an index past the end to the last page.
    viewPager.setCurrentItem(mIndex, true);
  }

  protected void showContent() {
    viewPager.setVisibility(View.VISIBLE);
    descText.setVisibility(View.VISIBLE);
    scrollToIndex();
  }

  private void showCommentBar() {
    descText.setVisibility(View.VISIBLE);
    commentFragment.setVisibility(View.VISIBLE);
  }

  private void hideCommentBar() {
    descText.setVisibility(View.GONE);
    commentFragment.setVisibility(View.GONE);
  }

  protected void onContentReady() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.image_set_base_activity, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_image_set_base_comment:
        // Without a name the comment screen is not opened; mName stays null unless a subclass sets
        // it.
        if (mName == null) {
          return true;
        }
        AppUtils.openComment(mContext, mName, mSubtitle, targetType, id, false);
        return true;
      case R.id.menu_image_set_base_download:
        // Downloads the image on the current page; with no items nothing happens, but the menu
        // item is still reported as handled.
        if (items.size() != 0) {
          String url = items.get(viewPager.getCurrentItem()).getUrl();
          HttpClient.getInstance().downloadFile(url, null, null, new RawRequestCallback() {

            @Override
            public void onStart() {
              Toaster.show(getString(R.string.downloading_label));
            }

            @Override
            public String parseStream(boolean isError, int statusCode, Map<String, List<String>> headers, InputStream in) {
              return null;
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {

              // The success body is passed to the media scanner as a file path so the media store
              // indexes the file.
              MediaScannerConnection.scanFile(mContext, new String[] { body }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
              });
              Toaster.show(getString(R.string.download_completed_label));
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String body) {
              Toaster.showError(getString(R.string.download_error_label));
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String body) {
            }
          });
        }
        return true;
      case R.id.menu_image_set_base_favorite:
        try {
          // targetType arrives as a string; a null or non-numeric value throws, and the favorite
          // action is skipped without a message.
          int type = Integer.valueOf(targetType);
          AppUtils.toggleFavorite(mContext, id, type);
        } catch (Exception ignored) {
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onClick() {
    // mToolbarVisible starts true, so the first tap hides the description and comment bar and
    // calls hide on getSupportActionBar(), and the next tap shows them again.
    if (mToolbarVisible) {
      hideCommentBar();
      this.getSupportActionBar().hide();
    } else {
      showCommentBar();
      this.getSupportActionBar().show();
    }
    mToolbarVisible = !mToolbarVisible;
  }

  @Override
  public void onCommentStart() {
  }

  @Override
  public void onCommentPosted() {
    // After a successful post the comment screen opens with true as its last flag, unlike the menu
    // path, which passes false.
    AppUtils.openComment(mContext, mName, mSubtitle, targetType, id, true);
  }
}
