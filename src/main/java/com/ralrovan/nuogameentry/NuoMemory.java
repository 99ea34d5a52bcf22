/*
 * Collects Java heap, native heap, PSS and heap limits and formats them as a labelled multi-line
 * message. onCreate caches the ActivityManager once, and printInfo does nothing until that has
 * happened.
 */
package com.ralrovan.nuogameentry;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class NuoMemory
{
	static ActivityManager mActivityManager = null;
	
	static void onCreate(Context context)
	{
		// activitymanager
		if (mActivityManager == null)
		{
			mActivityManager = (ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));
		}
	}
	
	public static void printInfo(String label)
	{
		if (mActivityManager != null)
		{
			// Used Java heap is total minus free, in whole MB by integer division, e.g. 25,165,824
			// - 4,194,304 bytes gives 20.
			long javaHeapInMB = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024L * 1024L);
			long nativeHeapInMB = (Debug.getNativeHeapAllocatedSize()) / (1024L * 1024L);
			// getPss reports kilobytes, so one division by 1024 gives MB.
			long pss = Debug.getPss() / (1024L);
			long maxHeapSizeLargeInMB = mActivityManager.getLargeMemoryClass();
			long maxHeapSizeSmallInMB = mActivityManager.getMemoryClass();
			long maxHeapSizeTrueInMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
			
			String outputMsg = "";
			// Allowance prints memoryClass/largeMemoryClass/maxMemory, all in MB.
			outputMsg += "Memory['" + label + "'] - Allowance         : " + Long.toString(maxHeapSizeSmallInMB) + "/" + Long.toString(maxHeapSizeLargeInMB) + "/" + Long.toString(maxHeapSizeTrueInMB) + "\n";
			outputMsg += "Memory['" + label + "'] - Used Java         : " + Long.toString(javaHeapInMB) + "\n";
			outputMsg += "Memory['" + label + "'] - Used Native       : " + Long.toString(nativeHeapInMB) + "\n";
			outputMsg += "Memory['" + label + "'] - Used Java + Native: " + Long.toString(javaHeapInMB + nativeHeapInMB) + "\n";
			outputMsg += "Memory['" + label + "'] - SMAPS Pss         : " + Long.toString(pss) + "\n";
			
			// Goes through the one-argument NuoLog.log, whose body is empty.
			NuoLog.log(outputMsg);
	    }
	}
}
