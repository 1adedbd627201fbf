/*
 * Ends the app by killing its own process immediately.
 */
package com.mivolia.base.util;

import android.os.Process;

public class ProcessUtils {

	/**
	 * 退出当前进程（直接杀死整个进程）
	 */
	public static void exit() {
		Process.killProcess(Process.myPid());
	}
}
