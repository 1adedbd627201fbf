/*
 * Hosts the four-page main screen: a pager whose page follows whichever tab bar view gains focus,
 * a badge on the find tab that shows the unread count from NoticeCountPresenter, and an update
 * check. The update check runs only when AppSettings says one is due, is limited to Wi-Fi, and
 * reports through UpdateChecker.UpdateListener instead of popping up on its own. The badge is
 * refreshed in onResume and again whenever the chat service reports a new message. The message
 * listener is registered only between onResume and onPause.
 */
package cn.cyvetia.ph;

import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.cyvetia.adapter.MainPagerAdapter;
import cn.cyvetia.api.AppSettings;
import cn.cyvetia.api.UpdateChecker;
import cn.cyvetia.chat.aidl.MessageListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.presenter.NoticeCountPresenter;
import cn.cyvetia.util.AppUtils;

import com.mivolia.base.widgets.NoScrollViewPager;
import com.readystatesoftware.viewbadger.BadgeView;

/** 
 * 主页
 */
public class MainActivity extends BaseActivity implements NoticeCountPresenter.NoticeCountView {
	
	/* 内部属性 */
	private NoScrollViewPager viewPager = null;
	private BadgeView badgeView = null;
	/**
	 * Built with this activity as its NoticeCountView. Only getCount is read here, both from the
	 * chat listener and from onResume.
	 */
	private NoticeCountPresenter unreadManager = new NoticeCountPresenter( this );
	
	private MessageListener messageListener = new MessageListener.MessageListenerStub() {
		
		@Override
		public void onNewMessage() {
			
			// The count is read in the callback's own thread and captured as final. The posted
			// Runnable then updates the badge on mHandler's thread with that value.
			final long count = unreadManager.getCount();
			
			mHandler.post( new Runnable() {
				
				@Override
				public void run() {
					AppUtils.updateBadge( badgeView, count );
				}
			});		
		};
	};
	
	/* Activity回调 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main_activity );
		initToolbar( R.id.main_activity_toolbar );
		
		// 初始化sharesdk
		ShareSDK.initSDK( this ); 
		// Gives the share SDK's requests a 4000 ms connection timeout and a 4000 ms read timeout.
		ShareSDK.setConnTimeout( 4000 );
		ShareSDK.setReadTimeout( 4000 );
		
		// 初始化滑动页
		viewPager = ( NoScrollViewPager ) findViewById( R.id.main_activity_viewpager );
		viewPager.setAdapter( new MainPagerAdapter( getSupportFragmentManager() ) );
		
		// 初始化导航tab
		findViewById( R.id.main_activity_tabbar_course ).setOnFocusChangeListener( new TabFocusListener( 0 ) );
		findViewById( R.id.main_activity_tabbar_trend ).setOnFocusChangeListener( new TabFocusListener( 1 ) );
		findViewById( R.id.main_activity_tabbar_find ).setOnFocusChangeListener( new TabFocusListener( 2 ) );
		findViewById( R.id.main_activity_tabbar_mine ).setOnFocusChangeListener( new TabFocusListener( 3 ) );
		
		// 初始化消息提示
		badgeView = ( BadgeView ) findViewById( R.id.main_activity_tabbar_find_counts );
		
		// 检查是否需要自动更新
		boolean check = AppSettings.isUpgradeCheckDue();
		// With the auto popup off, any update result reaches UpdateChecker.UpdateListener instead
		// of a dialog shown by the agent.
		if ( check ) {
			com.xiaomi.market.sdk.XiaomiUpdateAgent.setCheckUpdateOnlyWifi( true );
			com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateAutoPopup( false );
			com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateListener( new UpdateChecker.UpdateListener( this ) );
			com.xiaomi.market.sdk.XiaomiUpdateAgent.update( this );
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 更新徽章显示
		AppUtils.updateBadge( badgeView, unreadManager.getCount() );
		
		// 注册会话变化监听
		try {
			// Paired with the unregister in onPause, so new-message badge updates arrive only
			// while this screen is resumed. If the chat service can't be reached, the badge keeps
			// the count set just above.
			ChatServiceManager.getInstance().getChatService().registerMessageListener( messageListener );
		}catch(Exception e){}
				
	}
	
	@Override
	public void onPause() {
		// 移除会话变化监听
		try {
			ChatServiceManager.getInstance().getChatService().unregisterMessageListener( messageListener );
		}catch(Exception e){}
		super.onPause();
	}
	
	/* 内部类 */
	private class TabFocusListener implements View.OnFocusChangeListener {
				
		/* 内部成员 */
		private int mIndex = 0;
		
		/* 描述：构造函数 */
		public TabFocusListener( int index ) {
			mIndex = index;
		}
		
		/* 描述：事件处理 */
		@Override
		public void onFocusChange( View view, boolean hasFocus ) {
			// Does nothing when the tab is already the current page or is losing focus. Only the
			// tab that gains focus moves the pager, with smooth scrolling.
			if ( mIndex != viewPager.getCurrentItem() && hasFocus ) {
				viewPager.setCurrentItem( mIndex, true );
			}
		}
		
	}


	
}
