/*
 * Checks that Clipboard.setText puts the text on the clipboard of UnityPlayer.currentActivity; the
 * main looper is idled before the read so that any work setText posted there has run.
 */
package com.ixlaza.pass.clipboard;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    @Test
    public void setTextPutsTheTextOnTheClipboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set first, as Unity's player would, before setText is called.
        UnityPlayer.currentActivity = activity;

        Clipboard.setText("code 1234");
        shadowOf(Looper.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
