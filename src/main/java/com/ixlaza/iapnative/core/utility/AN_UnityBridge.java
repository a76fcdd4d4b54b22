/*
 * Connects Java code to the Unity player: it decodes JSON with one shared Gson and delivers
 * callback results to handlers on the thread that called RegisterMessageHandler.
 * RegisterMessageHandler must run first, since it creates the posting Handler and sets
 * currentActivity; without it every callback is logged as an error and dropped.
 */
package com.ixlaza.iapnative.core.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.StrictMode;

import com.ixlaza.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class AN_UnityBridge {
    private static Gson gson;
    private static Handler unityMainThreadHandler;
    public static Activity currentActivity;

    private static  Gson GetGson() {
        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    /**
     * A callback is posted only when a handler exists and its looper thread is alive; otherwise it
     * is logged and lost, and the handler is never called.
     */
    private  static void RunOnUnityThread(Runnable runnable) {
        if (unityMainThreadHandler != null && runnable != null) {
            try {
                if (unityMainThreadHandler.getLooper().getThread().isAlive()) {
                    unityMainThreadHandler.post(runnable);
                }else{
                    AN_Logger.LogError("Can't post on a unityMainThreadHandler, thread not alive");
                }
            }
            catch (Exception ex) {
                AN_Logger.LogError("Can't post on a unityMainThreadHandler, exception on post");
            }
        }else{
            AN_Logger.LogError("Can't post on a unityMainThreadHandler, unityMainThreadHandler: " + (unityMainThreadHandler != null) + "runnable: " + (runnable != null));
        }

    }

    public static void RegisterMessageHandler() {

        AN_Logger.Log("RegisterMessageHandler");
        if(unityMainThreadHandler == null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; only the first call sets the handler and the activity.
            unityMainThreadHandler = new Handler();
            currentActivity = UnityPlayer.currentActivity;
        }
        AN_Logger.Log("Handler registered");

        // Installs an empty VM policy, which replaces any VM policy already set.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        AN_Logger.Log("StrictMode set");
    }

    public static void sendCallback(final AN_CallbackJsonHandler _handler, final Object data){
        sendCallback(_handler, data, true);
    }

    /**
     * The data is serialised when the posted runnable runs, not when sendCallback is called, so
     * changes made in between appear in the JSON; the two-argument form passes isFinal as true.
     */
    public static void sendCallback(final AN_CallbackJsonHandler _handler, final Object data, final boolean isFinal){
        RunOnUnityThread(() -> {
            AN_Logger.Log("sendCallback final");
            final String json = GetGson().toJson(data);
            _handler.onHandleResult(json, isFinal);
        });
    }

    public static <T> T fromJson(String json, Class<T> aClass){
        return GetGson().fromJson(json, aClass);
    }

    public static String toJson(Object data){
        return GetGson().toJson(data);
    }


    private static void PrintingStackTrace() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        for (int i=1; i<stElements.length; i++) {
            StackTraceElement ste = stElements[i];
            AN_Logger.Log("\tat " + ste.getClassName() + "." + ste.getMethodName() + "("+ste.getFileName() + ":" + ste.getLineNumber()+")");
        }
    }
}
