/*
 * Reports the free bytes available on the device's data partition, taking the 64-bit StatFs
 * getters from API 18 on and the older int getters below that.
 */
package com.telvator.bfgunityandroid;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class bfgFileUtils {

	@SuppressLint("NewApi")
	public static long getFileSystemFreeStorageBytes()
	{
		long bytesAvailable = 0;

		// api level >= 18
		if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
		    StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			bytesAvailable = stat.getAvailableBlocksLong() *
				    stat.getBlockSizeLong();
		}
		// api level < 18 (use deprecated methods)
		else {
		    StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			// The cast to long comes before the multiply, so a large result such as 1,000,000
			// blocks of 4096 bytes does not overflow int.
			bytesAvailable = (long)stat.getAvailableBlocks() *
				stat.getBlockSize();		
		}
		
		return bytesAvailable;
	}
}
