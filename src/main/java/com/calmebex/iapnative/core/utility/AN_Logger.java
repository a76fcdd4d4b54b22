/*
 * Routes messages to android.util.Log under one tag, filtered per level by static flags that
 * SetLogLevel replaces.
 */
package com.calmebex.iapnative.core.utility;

import android.util.Log;

public class AN_Logger {


    private static String TAG = "AndroidNative";

    /**
     * All levels are enabled until SetLogLevel is called, and WTF logging starts on.
     */
    private static boolean m_info = true;
    private static boolean m_warning = true;
    private static boolean m_error = true;
    private static boolean m_enableWTFLogging = true;


    public static void Log(String msg) {
        printLog(msg, AN_LoggerLogType.Info);
    }

    public static void LogError(String msg) {
        printLog(msg, AN_LoggerLogType.Error);
    }

    public static void LogWarning(String msg) {
        printLog(msg, AN_LoggerLogType.Warning);
    }

    private static void PrintNativeLog(String msg, AN_LoggerLogType logType) {
        // With WTF logging enabled, every message goes through Log.wtf whatever its type, so the
        // debug, warning and error branches are used only when that flag is off.
        if (m_enableWTFLogging) {
            Log.wtf(TAG, msg);
        } else {
            switch (logType) {
                case Info: {
                    Log.d(TAG, msg);
                    break;
                }
                case Warning: {
                    Log.w(TAG, msg);
                    break;
                }
                case Error: {
                    Log.e(TAG, msg);
                    break;
                }

            }
        }

    }

    public static void SetLogLevel(boolean _info, boolean _warning, boolean _error, boolean _enableWTFLogging) {
        m_info = _info;
        m_warning = _warning;
        m_error = _error;
        m_enableWTFLogging = _enableWTFLogging;

        // The confirmation is written with Log.wtf directly, so it appears even when every level
        // has just been disabled.
        Log.wtf(TAG, "Log Level is set" + " info:" + m_info + " warning: " + m_warning + " error: " + m_error + " enableWTFLogging:" + m_enableWTFLogging);
    }

    private static void printLog(String msg, AN_LoggerLogType lt) {
        boolean isEnabled = true;
        // Each check disables only its own level, so an Error message is dropped only when m_error
        // is false.
        if (lt == AN_LoggerLogType.Info && !m_info) {
            isEnabled = false;
        }
        if (lt == AN_LoggerLogType.Warning && !m_warning) {
            isEnabled = false;
        }
        if (lt == AN_LoggerLogType.Error && !m_error) {
            isEnabled = false;
        }
        if (!isEnabled) {
            return;
        }

        // A message longer than 1000 characters is still printed in full; it is only preceded by a
        // notice logged at the same level.
        if (msg.length() > 1000) {
            PrintNativeLog("Communication log to big to print it, we need to do something about it", lt);
            PrintNativeLog(msg, lt);
        } else {
            PrintNativeLog(msg, lt);
        }
    }
}
