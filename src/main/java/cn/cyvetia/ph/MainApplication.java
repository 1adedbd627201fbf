/*
 * Runs once in each of the app's processes at startup. It sets up storage paths, the default crash
 * handler and helper libraries, then finds which process it is running in and starts the matching
 * service. StoragePaths.processType records the result: 1 for the main process, 2 for :tools, 3
 * for :core, and 0 for :baidumap or any other name.
 */
package cn.cyvetia.ph;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;

import cn.cyvetia.api.CrashReporter;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.util.AgentContext;
import cn.cyvetia.util.AppUtils;

import com.lib.agent.core.AgentManager;
import com.lib.helper.AppHelper;

import java.util.List;

/** 
 * 主程序入口类
 * 
 */
public class MainApplication extends Application {
	
	/* 生命周期回调 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 初始化
		StoragePaths.processType = 0;
		StoragePaths.setContext( getApplicationContext() );
		Thread.setDefaultUncaughtExceptionHandler( CrashReporter.getInstance( getApplicationContext() ) );
		AppHelper.install( this );
		AgentManager.install( this, new AgentContext() ).start();
		
		// 根据当前进程名确定进程类型
		ActivityManager am = ( ActivityManager ) getSystemService( ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if ( processInfos != null ) {
			int pid = android.os.Process.myPid();
			String mainProcess = getPackageName();
			String coreProcess = getPackageName() + ":core";
			String toolsProcess = getPackageName() + ":tools";
			String defaultProcess = getPackageName() + ":baidumap";
			// Only the entry whose pid equals this process's pid is compared; names match
			// case-insensitively, e.g. package name + ":core" sets type 3.
			for ( ActivityManager.RunningAppProcessInfo process : processInfos ) {
				if ( pid == process.pid ) {
					if ( mainProcess.equalsIgnoreCase( process.processName ) ) {
						StoragePaths.processType = 1;
						break;
					} else if ( coreProcess.equalsIgnoreCase( process.processName ) ) {
						StoragePaths.processType = 3;
						break;			
					} else if ( toolsProcess.equalsIgnoreCase( process.processName ) ) {
						StoragePaths.processType = 2;
						break;				
					} else if (defaultProcess.equalsIgnoreCase( process.processName )) {
					    StoragePaths.processType = 0;
					    break;
					} 
				}
			}
		}
		
		// 启动对应的服务
		switch ( StoragePaths.processType ) {
		case 1:
			startService( new Intent( this, MainService.class ) );
			break;
		case 2:
			AppUtils.startToolsService();
			break;
		case 3:
			AppUtils.startCoreService();
			break;
		default:
			break;				
		}
		
	}
	
}
