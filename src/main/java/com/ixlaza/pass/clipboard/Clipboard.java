/*
 * Copies a string to the Android clipboard for Unity's current activity by posting the work to its
 * UI thread, where the text is wrapped as a single plain-text clip.
 */
package com.ixlaza.pass.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * This class exposes copying string to the clipboard.
 */
public class Clipboard {

    private static final int MIME_TYPE_SIZE = 1;

    private static final String MIME_DEFAUT_TYPE = ClipDescription.MIMETYPE_TEXT_PLAIN;

    private static final String LABEL_TO_THE_USER = "text_data";

    /**
     * Set string to clipboard
     * @param text
     */
    public static void setText(final String text) {
        final Activity activity = UnityPlayer.currentActivity;
        // Posts the work instead of running it inline, so setText returns before the clipboard
        // actually changes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipData.Item item = new ClipData.Item(text);

                // The clip description lists exactly one MIME type, plain text.
                String[] mimeTypes = new String[MIME_TYPE_SIZE];
                mimeTypes[0] = MIME_DEFAUT_TYPE;

                ClipData clip = new ClipData(new ClipDescription(LABEL_TO_THE_USER, mimeTypes), item);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

                // Replaces whatever primary clip the clipboard held before.
                clipboard.setPrimaryClip(clip);
            }
        });
    }
}
