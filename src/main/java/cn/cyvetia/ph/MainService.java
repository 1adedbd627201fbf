/*
 * Sticky main-process service that sets up shared app state: the map SDK, the image loader, an
 * InitTask, the cache manager, and message 202 sent to the AppServices handler after 10 seconds.
 * It also links the chat service's connection events to listeners. On connect it registers the IM
 * message listener and the authorize listener; on disconnect and in onDestroy it removes them.
 * Each connectivity broadcast is forwarded to CoreService as command 1. The service can't be
 * bound.
 */
package cn.cyvetia.ph;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Message;

import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.ImMessageManager;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.chat.aidl.AuthorizeListener;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.model.base.BaseHolder;
import cn.cyvetia.task.AppServices;
import cn.cyvetia.task.InitTask;
import cn.cyvetia.task.MainHandlers;
import cn.cyvetia.util.AppUtils;

import com.baidu.mapapi.SDKInitializer;

import org.greenrobot.eventbus.EventBus;

/**
 * 主服务类
 * 
 */
public class MainService extends Service {
		
	/* 内部属性 */ 
	private AuthorizeListener serviceListener = new AuthorizeListener.AuthorizeListenerStub() {
		
		@Override
		public void onAuthorized() {
			// ChatConnection calls onAuthorized when the session is gone (broadcastLogout); an empty
			// BaseHolder on the default EventBus then sends the screens to login (BaseActivity).
			EventBus.getDefault().post( new BaseHolder() );
		};
		
		// A failed authorization carries a status code, but nothing is done with it here.
		@Override
		public void onAuthorizeFailed( int statusCode ) {}
		
		// On timeout the current user is cleared; the change is posted to the main handler so it
		// runs on that handler's thread.
		@Override
		public void onAuthorizeTimeout() {
			MainHandlers.getMainHandler().post( new Runnable() {
				
				@Override
				public void run() {
					UserApi.getInstance().setUser( null );
				}
			});
		};
	};
	
	// The chat connects or disconnects when the network's state changes (CoreService's command 1).
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			CoreService.sendInternalCommand( 1 );
		}
	};
	
	/* Service生命周期回调 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 初始化地图
		SDKInitializer.initialize( getApplicationContext() );
		
		// 初始化Image Loader
		AppUtils.initImageLoader( StoragePaths.getContext() );
		
		// 发射init task
		InitTask initTask = new InitTask();
		// InitTask runs on the AppServices handler's thread, not inside this callback.
		AppServices.getInstance().getHandler().post( initTask );
		CacheManager.getInstance().start();
		
		// 发送延迟加载消息
		Message message = new Message();
		// Delivered to the same AppServices handler 10000 ms later, after the InitTask posted
		// above.
		message.what = 202;
		AppServices.getInstance().getHandler().sendMessageDelayed( message, 10000L );
		
		// 设置Chat Service连接监听器
		ChatServiceManager.setListener( new ChatServiceManager.ConnectionListener() {
			
			@Override
			public void onConnected() {
				try {
					ImMessageManager.getInstance().registerListener();
					// Any exception from reaching the chat service is dropped, so onConnected
					// always returns normally.
					ChatServiceManager.getInstance().getChatService().registerStatusListener( serviceListener );
				}catch(Exception e){}
			}
			
			@Override
			public void onDisconnect() {
				try {
					ImMessageManager.getInstance().unregisterListener();
					ChatServiceManager.getInstance().getChatService().unregisterStatusListener( serviceListener );
				}catch(Exception e){}
			}
		});
		
		// 启动对应的服务
		ChatServiceManager.getInstance();
		AppUtils.startToolsService();		
		// Unregistered first in onDestroy; unregisterReceiver throws if the receiver isn't
		// registered, so the two calls must stay paired.
		registerReceiver( networkReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
	}
	
	@Override
	public void onDestroy() {
		// 移除监听器
		unregisterReceiver( networkReceiver );
		// Clearing the listener stops later connect or disconnect callbacks from re-registering
		// after the service is gone.
		ChatServiceManager.setListener( null );
		try {
			ImMessageManager.getInstance().unregisterListener();
			ChatServiceManager.getInstance().getChatService().unregisterStatusListener( serviceListener );
		}catch(Exception e){}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		if ( intent != null ) {
			intent.getIntExtra( "service_key_internal", -1 );
		}
		
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which the check above allows for.
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind( Intent t ) {
		// Returning null means the service can only be started, never bound.
		return null;
	}
}
