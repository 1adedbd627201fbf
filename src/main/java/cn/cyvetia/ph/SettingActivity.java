/*
 * Settings screen where one click listener, keyed by view id, sends each row to a dialog, another
 * screen or an action. Cache clearing shows a three-option multi-choice dialog whose ticks
 * SelectionPresenter tracks. On confirm, one clearing task is posted to the AppServices handler
 * for each ticked option. The same presenter reports login state, which onResume uses to show or
 * hide the logout row, and performs logout before the screen finishes. A manual update check turns
 * off the auto popup and reports through UpdateChecker.UpdateListener.
 */
package cn.cyvetia.ph;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.cyvetia.api.UpdateChecker;
import cn.cyvetia.presenter.SelectionPresenter;
import cn.cyvetia.task.AppServices;
import cn.cyvetia.task.ClearDataCacheTask;
import cn.cyvetia.task.ClearImageCacheTask;
import cn.cyvetia.task.ClearMessageCacheTask;
import cn.cyvetia.util.AppUtils;

/** 
 * 个人设置
 * 
 */
public class SettingActivity extends BaseActivity implements SelectionPresenter.SelectionView {

	/* 内部属性 */
	private TextView updateText = null;
	/**
	 * Built with this activity as its SelectionView; it holds the ticked cache options from the
	 * dialog's clicks until the confirm button reads them.
	 */
	private SelectionPresenter settingsManager = new SelectionPresenter( this );
	private View.OnClickListener clickListener = new View.OnClickListener() {
				
		@Override
		public void onClick( View view ) {
			switch ( view.getId() ) {
			case R.id.setting_activity_fontsize: // 打开字号设置对话框
				AppUtils.showBodyFontSizeDialog( mContext, null );
				break;
			case R.id.setting_activity_cache: // 清除缓存
                // Cleared each time the dialog opens, to match the all-false defaults, so ticks
                // from an earlier dialog don't carry over.
                settingsManager.clearSelection();
                String[] clearOptions = new String[] { getString( R.string.sl_clear_data_cache ), 
                		                               getString( R.string.sl_clear_image_cache ),
                		                               getString( R.string.sl_clear_message_cache ) };
                boolean[] defaultValues = new boolean[] { false, false, false };
                com.alertdialogpro.AlertDialogPro.Builder builder = new com.alertdialogpro.AlertDialogPro.Builder( mContext ); // 创建一个AlertDialog的builder.
                // which is the option index in clearOptions order: 0 data cache, 1 image cache, 2
                // message cache.
                builder.setMultiChoiceItems( clearOptions, defaultValues, new DialogInterface.OnMultiChoiceClickListener() { // 设置多个复选框的点击监听
                	
                    @Override
                    public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
                        if ( isChecked ) {
                        	settingsManager.select( which );
                        } else {
                        	settingsManager.deselect( which );
                        }
                    }			
                } );
                builder.setPositiveButton( R.string.confirm_label, new DialogInterface.OnClickListener() {
                	
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Index 1 also clears the WebView cache through a new WebView;
                        // clearCache(true) includes disk files. That call runs on the UI thread.
                        // The image, message and data tasks run on the AppServices handler in the
                        // order posted.
                        if ( settingsManager.isSelected( 1 ) ) {
                        	// 清除webview缓存
                        	new WebView( mContext ).clearCache( true );
                        	AppServices.getInstance().getHandler().post( new ClearImageCacheTask() );
                        }
                        if ( settingsManager.isSelected( 2 ) ) {
                        	AppServices.getInstance().getHandler().post( new ClearMessageCacheTask() );
                        }
                        if ( settingsManager.isSelected( 0 ) ) {
                        	AppServices.getInstance().getHandler().post( new ClearDataCacheTask() );
                        }
                    }
                } );
                // Cancel only closes the dialog; the ticks stay in the presenter until the next
                // open clears them.
                builder.setNegativeButton( R.string.cancel_label, null );
                builder.create().show();
				break;
			case R.id.setting_activity_authorize: // 应用权限设置
				AppUtils.openAppSettings( mContext );
				break;
			case R.id.setting_activity_feedback: // 意见反馈
				AppUtils.openFeedback( mContext );
				break;
			case R.id.setting_activity_help: // 帮助中心
				AppUtils.openHelp( mContext );
				break;
			case R.id.setting_activity_update: // 检查是否更新
				// This check isn't gated by AppSettings and sets no Wi-Fi-only flag here.
				com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateAutoPopup( false );
				com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateListener( new UpdateChecker.UpdateListener( mContext ) );
				com.xiaomi.market.sdk.XiaomiUpdateAgent.update( mContext );
				break;
			case R.id.setting_activity_about: // 关于页面
				AppUtils.openAbout( mContext );
				break;
			case R.id.setting_activity_logout: // 退出登陆
				// Logout goes through the presenter, and the screen closes at once without waiting
				// for any result.
				settingsManager.logout();
				finish(); // 直接结束
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.setting_activity );
		initContext();
		initViews();
	}
	
	/* 初始化成员变量 */
	private void initContext() {
		mContext = this;
	}
	
	/* 初始化控件 */
	private void initViews() {
		initToolbar( R.id.setting_activity_toolbar );
		findViewById( R.id.setting_activity_fontsize ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_cache ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_authorize ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_feedback ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_help ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_update ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_about ).setOnClickListener( clickListener );
		findViewById( R.id.setting_activity_logout ).setOnClickListener( clickListener );
		updateText = ( TextView ) findViewById( R.id.setting_activity_update_text );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the logout row matches the current login state when the user
		// comes back from other screens.
		if ( settingsManager.isLoggedIn() ) {
			findViewById( R.id.setting_activity_logout ).setVisibility( View.VISIBLE );
		} else {		
			findViewById( R.id.setting_activity_logout ).setVisibility( View.GONE );
		}
	}
	
}
