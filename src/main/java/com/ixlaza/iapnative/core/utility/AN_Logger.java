/*
 * Sends messages to Android's Log under one tag, filtered by per-level flags that SetLogLevel
 * replaces for all callers. Each public method passes its level to printLog, which drops disabled
 * levels and hands the rest to PrintNativeLog.
 */
package com.ixlaza.iapnative.core.utility;

import android.util.Log;

public class AN_Logger {

	private static boolean m_error = true;
	private static boolean m_warning = true;
	private static boolean m_info = true;
	private static boolean m_enableWTFLogging = true;
	
	private static String TAG = "AndroidNative";

	public static void SetLogLevel(boolean info, boolean warning, boolean error, boolean enableWTFLogging) {
		m_info = info;
		m_warning = warning;
		m_error = error;
		m_enableWTFLogging = enableWTFLogging;
		// This line is logged with wtf whatever the new flags are, so the change itself is always
		// printed.
		Log.wtf(TAG, "Log Level is set info:" + m_info+ " warning: " + m_warning + " error: "+ m_error + " enableWTFLogging:"  +m_enableWTFLogging);
	}
	
	public static void Log(String msg) {
		printLog(msg, AN_LoggerLogType.Info);
	}

	public static void LogWarning(String msg) {
		printLog(msg, AN_LoggerLogType.Warning);
	}

	public static void LogError(String msg) {
		printLog(msg, AN_LoggerLogType.Error);
	}
	
	
	private static void printLog(String msg,  AN_LoggerLogType logtype) {
		boolean capable = true;
		
		if (logtype == AN_LoggerLogType.Info && !m_info) {
			capable = false;
		}	
		
		if (logtype == AN_LoggerLogType.Warning && !m_warning) {
			capable = false;
		}	

		if (logtype == AN_LoggerLogType.Error && !m_error) {
			capable = false;
		}
		
		if (capable) {
			// A message over 1000 characters is still printed in full, preceded by a note line.
			if(msg.length() > 1000) {
				PrintNativeLog("Communication log to big to print it, we need to do something about it", logtype);
				PrintNativeLog(msg, logtype);
			} else {
				PrintNativeLog(msg, logtype);
			}
		}
	}
	

	private static void PrintNativeLog(String msg,  AN_LoggerLogType logtype) {
		// With this flag on, every level goes to wtf, and the level only matters for filtering.
		if(m_enableWTFLogging) {
			Log.wtf(TAG, msg);
		} else {
			switch (logtype) {
			case Info:
				Log.d(TAG, msg);
				break;
			case Warning:
				Log.w(TAG, msg);
				break;
			case Error:
				Log.e(TAG, msg);
				break;
			}
		}
	}
}
