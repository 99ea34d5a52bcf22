/*
 * Writes messages to Logcat at info level under the tag "Logger", but only when the static debug
 * flag is true and level is at most INFO. debug starts false, so log does nothing by default. Each
 * message is prefixed with the caller's thread name, file and line from getCallerInfo.
 */
package com.quadania.websdk.payment.util;

import android.util.Log;

public class Logger{
	
	private static Logger instance = new Logger();
    /**
     * This is compared with android.util.Log priority constants; setting it above INFO turns
     * logging off.
     */
    public static int level = Log.INFO;
    public static boolean debug = false;
	
	public static Logger getInstance(){
		return instance;
	}
	
	private Logger(){
		
	}

    /**
     * Describes the first caller outside Thread and this class.
     *
     * @return thread name, file name and line number, or null if none is found
     */
    public String getCallerInfo() {
        String ret = null;
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return null;
        }
        // Native frames, Thread frames such as getStackTrace, and this class's own frames are
        // skipped. The first frame left is the code that called log.
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }
            ret = "[ " + Thread.currentThread().getName() + ": " + st.getFileName() + ":" + st.getLineNumber() + " ]";
            break;
        }
        return ret;
    }

	public void log(Object msg) {
        if (debug && level <= Log.INFO) {
            String info = getCallerInfo();
            if (info != null) {
                Log.i("Logger", info + " - " + msg);
            } else {
                Log.i("Logger", msg.toString());
            }
        }
    }

}
