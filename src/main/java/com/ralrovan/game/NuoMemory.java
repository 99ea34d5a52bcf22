/*
 * Logs a snapshot of process memory use in mebibytes: Java heap in use, native heap allocated,
 * their sum, proportional set size, and the normal, large and Java-heap limits. onCreate must run
 * first to cache the ActivityManager; until then printInfo logs nothing.
 */
package com.ralrovan.game;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class NuoMemory {
	static ActivityManager mActivityManager = null;
	
	static void onCreate(Context context) {
		// Only the first call caches the service; later calls keep the existing manager.
		if (mActivityManager == null) { mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); }
	}
	
	public static void printInfo(String prefix) {
		if (mActivityManager != null) {
		    // Integer division truncates, so 52,953,088 bytes in use is reported as 50.
		    long javaUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024*1024);
		    long nativeUsed = Debug.getNativeHeapAllocatedSize() / (1024*1024);
		    long heapUsed = javaUsed + nativeUsed;
		    
		    // getPss returns kilobytes, so a single division by 1024 gives mebibytes.
		    long smapsPss = Debug.getPss() / 1024;
		    long memoryLimit = mActivityManager.getLargeMemoryClass();
		    long memoryLimitNormal = mActivityManager.getMemoryClass();
		    long memoryLimitJava = Runtime.getRuntime().maxMemory() / (1024*1024);
			
			String outputString = "Memory['" + prefix + "'] - Allowance         : " + Long.toString(memoryLimitNormal) + "/" + Long.toString(memoryLimit) + "/" + Long.toString(memoryLimitJava) + "\n"
								+ "Memory['" + prefix + "'] - Used Java         : " + Long.toString(javaUsed) + "\n"
								+ "Memory['" + prefix + "'] - Used Native       : " + Long.toString(nativeUsed) + "\n"
								+ "Memory['" + prefix + "'] - Used Java + Native: " + Long.toString(heapUsed) + "\n"
								+ "Memory['" + prefix + "'] - SMAPS Pss         : " + Long.toString(smapsPss) + "\n";
			NuoHelpers.log(outputString);
		}
	}
}
