/*
 * Logging front end: level-based wrappers over android.util.Log under the tag NUO, handled-error
 * reporting through Crittercism, and stubs that accept messages but ignore them. The formatted
 * wrappers route through log(String, LogLevel), which picks the Log call by level. The
 * one-argument log and the four trace_ methods have empty bodies.
 */
package com.ralrovan.nuogameentry;

import android.util.Log;

import com.crittercism.app.Crittercism;

public class NuoLog 
{
    // SECTION: general log interface
    public static final String TAG = "NUO";
    public static void log(String msg)
    {
    	// do nothing.
    }
    
    public static enum LogLevel
    {
    	DEBUG,
    	INFO,
    	WARNING,
    	ERROR
    }
    
    public static void log(String msg, LogLevel level)
    {
    	switch(level)
    	{
    		case DEBUG:
    			Log.d(TAG, msg);    			
    		break;
    		
    		case INFO:
    			Log.i(TAG, msg);
    		break;
    		
    		case WARNING:
    			Log.w(TAG, msg);
    		break;
    		
    		case ERROR:
    			Log.e(TAG, msg);
    		break;
    	}
    }
    
    /**
     * String.format throws if the format and args disagree, for example "%d" given a String
     * argument.
     */
    public static void log_debug(String msg, Object ...args)
    {
    	log(String.format(msg, args), LogLevel.DEBUG);
    }
    public static void log_info(String msg, Object ...args)
    {
    	log(String.format(msg, args), LogLevel.INFO);
    }
    public static void log_warning(String msg, Object ...args)
    {
    	log(String.format(msg, args), LogLevel.WARNING);
    }
    public static void log_error(String msg, Object ...args)
    {
    	log(String.format(msg, args), LogLevel.ERROR);
    }
    
	// SECTION: error log helpers
	public static void reportError(String sMessage, Exception eOptionalException)
	{
		// Stays empty without an exception, so the report is sMessage alone; otherwise the text is
		// appended with no separator, e.g. "load failedExceptionMsg:'x'".
		String sExceptionMSG = "";
		if (eOptionalException != null)
		{
			sExceptionMSG = String.format("ExceptionMsg:'%s'", eOptionalException.getMessage());
		}
		
		// Wraps the text in a new Exception, so the reported stack trace is this call site, not
		// the stack of eOptionalException.
		Crittercism.logHandledException(new Exception(sMessage + sExceptionMSG));
	}
	
	public static void reportErrorNative(String sMessage)
	{
		Crittercism.logHandledException(new Exception(sMessage));
	}
	
    // SECTION: convenience functions (tracing is disabled)
	public static void trace_debug(String sMsg, Object ...args)
	{
	}
	public static void trace_info(String sMsg, Object ...args)
	{
	}
	public static void trace_warning(String sMsg, Object ...args)
	{
	}
	public static void trace_error(String sMsg, Object ...args)
	{
	}
    
	public static void logFunctionName(String sFuncName)
	{
		StackTraceElement[] vStackTrace = Thread.currentThread().getStackTrace();
		// Index 3 is read below, so at least four frames are required.
		if(vStackTrace.length < 4)
		{
			NuoLog.log("logFunctionName(" + sFuncName + "): Incorrect stacktrace size!", LogLevel.DEBUG);
		}
		else
		{
			// Takes the frame three levels into the trace from getStackTrace and logs its class,
			// method and line number.
			StackTraceElement mStackTrace = vStackTrace[3];
			NuoLog.log("logFunctionName(" + sFuncName + "): " + mStackTrace.getClassName() + "::" + mStackTrace.getMethodName() + ":" + Integer.toString(mStackTrace.getLineNumber()), LogLevel.DEBUG);
		}
	}
}
