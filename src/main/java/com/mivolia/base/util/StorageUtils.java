package com.mivolia.base.util;

import android.os.Environment;

public class StorageUtils {

	/**
	 * 外置存储卡/扩展存储空间是否可用
	 * Checks that the external storage is available
	 * 
	 * @return true if it is available.
	 */
	public static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}
}
