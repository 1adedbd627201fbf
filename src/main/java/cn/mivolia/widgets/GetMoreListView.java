/*
 * A ListView that asks an OnGetMoreListener for more rows when a scroll reaches the last row, and
 * shows a progress footer meanwhile. The scroll listener installed in initFooter feeds
 * handleScroll, which counts consecutive callbacks at the bottom and calls getMore only when
 * canLoadMore passes. The owner must then call getMoreComplete to clear the loading flag and allow
 * the next load. handleScrollState also pauses the shared ImageLoader during flings and resumes it
 * when scrolling stops.
 */
package cn.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cyvetia.ph.R;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 上拉加载更多的ListView
 */
public class GetMoreListView extends ListView {
   //监听事件
   private OnGetMoreListener loadMoreListener;
   private View footView;
   private TextView footTitle;
   private ProgressBar footProgress;
   /**
    * Guards addFooterView, so repeated listener registration adds the footer only once.
    */
   private boolean footAdded;
   //自动加载 默认为true
   private boolean autoLoadEnabled = true;
   //是否到达底层
   private int bottomScrollCount = 0;
   //是否正在加载
   private boolean loading = false;
   //加载状态布局加载器
   private LayoutInflater inflater;

   public GetMoreListView(Context context) {
      this(context, null);
   }

   public GetMoreListView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public GetMoreListView(Context context, AttributeSet attrs,
                          int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initFooter(context, attrs);
   }

   /**
    * The footer is inflated against this list for its layout params but is not attached here;
    * setOnGetMoreListener attaches it.
    */
   private void initFooter(Context context, AttributeSet attrs) {
      //拿到inflater对象
      inflater = LayoutInflater.from(context);
      //将foot view加载进来
      footView = inflater.inflate(R.layout.get_more_list_view_foot, this, false);
      //文字显示
      footTitle = (TextView) footView.findViewById(R.id.tv_foot_title);
      //进度加载
      footProgress = (ProgressBar) footView.findViewById(R.id.pb_foot_refreshing);

      setOnScrollListener(new OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
            handleScrollState(view, scrollState);
         }

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem,
                              int visibleItemCount, int totalItemCount) {
            handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
         }
      });
   }

   /**
    * 获取更多
    */
   private void getMore() {
      if (loadMoreListener != null) {
         // loading stays true until getMoreComplete, which blocks further loads through
         // canLoadMore.
         loading = true;
         footProgress.setVisibility(View.VISIBLE);
         footTitle.setText("正在加载...");
         loadMoreListener.onLoadMore();
      }
   }

   /**
    * 判断是否可以加载
    */
   private boolean canLoadMore() {
      // All conditions must hold: a listener, no load in progress, auto-load on, content that
      // scrolls in some direction, the last row visible, and this being the first callback at the
      // bottom. A list whose rows all fit on screen therefore never auto-loads, and staying at the
      // bottom does not repeat the load.
      return footView != null
              && loadMoreListener != null
              && !loading
              && autoLoadEnabled
              && getAdapter() != null
              && (canScrollInDirection(1)|| canScrollInDirection(-1))
              && getLastVisiblePosition() == (getAdapter().getCount() - 1)
              && bottomScrollCount == 1;
   }

   /**
    * 判断是否可以滚动
    *
    * @param direction 方向
    */
   private boolean canScrollInDirection(int direction) {
      // No children means nothing is laid out to scroll.
      int childCount = getChildCount();
      if (childCount == 0)
         return false;

      int firstPos = getFirstVisiblePosition();
      int paddingTop = getPaddingTop();
      int paddingBottom = getPaddingBottom();
      int firstTop = getChildAt(0).getTop();
      int lastBottom = getChildAt(childCount - 1).getBottom();
      int listTop = paddingTop;
      int listBottom = getHeight() - paddingBottom;
      int totalItemCount = getAdapter().getCount();

      if (direction > 0) { //上拉
         // One past the last visible position; for example, a first position of 10 with 8 children
         // and 30 rows gives 18 < 30, so more rows lie below.
         int lastPosition = firstPos + childCount;
         return (lastPosition < totalItemCount || lastBottom > listBottom);
      } else { //下拉
         // Rows above, or a first child cut by the top padding, allow scrolling up.
         return (firstPos > 0 || firstTop < listTop);
      }
   }

   public void setOnGetMoreListener(OnGetMoreListener listener) {
      this.loadMoreListener = listener;
      // The footer is attached on the first registration only.
      if (!footAdded) { //如果footView不存在
         footAdded = true;
         addFooterView(footView);  //添加
      }
   }

   /**
    * 获取更多完成
    */
   public void getMoreComplete() {
      // The owner must call this after each onLoadMore, or no further load starts.
      loading = false;
      footProgress.setVisibility(View.GONE);  //加载隐藏
      footTitle.setText("加载更多");
   }

   /**
    * 去掉自动加载
    */
   public void disableAutoLoad() {
      // Hides the footer and stops canLoadMore from passing, so getMore is no longer reached.
      autoLoadEnabled = false;
      if (footView != null)
         footView.setVisibility(View.GONE);
   }

   /**
    * 开启自动加载
    */
   public void enableAutoLoad() {
      autoLoadEnabled = true;
      if (footView != null)
         footView.setVisibility(View.VISIBLE);
   }

   /**
    * 滚动状态变化时
    * 停止滚动恢复图片加载，快速滑动暂停图片加载
    */
   public void handleScrollState(AbsListView view, int scrollState) {
      // Image loading is paused during flings and resumed when idle; touch scrolling leaves it
      // unchanged.
      switch (scrollState) {
         case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            ImageLoader.getInstance().resume();
            break;
         case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            ImageLoader.getInstance().pause();
            break;
      }
   }

   /**
    * 滚动时判断是否到底，并加载更多
    */
   public void handleScroll(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount) {
      // Without an adapter there are no rows to count.
      if (getAdapter() == null)
         return;

      //最后一个可见position == 最大的position
      if (getLastVisiblePosition() == (getAdapter().getCount() - 1)) {
         // Every callback while the last row stays visible raises the count, so only the callback
         // where it first reaches 1 can trigger a load.
         bottomScrollCount++;
      } else {
         bottomScrollCount = 0;
      }
      //判断能否加载，如果可以，get more
      if (canLoadMore()) {
         getMore();
      }
   }

   public interface OnGetMoreListener {
      void onLoadMore();
   }
}
