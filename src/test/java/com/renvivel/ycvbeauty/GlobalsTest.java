/*
 * Checks that the application object the Robolectric runner creates is Globals and that its
 * startup left things in place. The context holder returns that same object, a push token is in
 * private preferences once the main looper has drained, and the id store writes to and reads from
 * the AM_UMA_ID preference.
 */
package com.renvivel.ycvbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.context.AppContextHolder;
import app.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    @Test
    public void onCreateSetsUpContextPushAndIdStore() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Globals);
        assertSame(app, AppContextHolder.getContext());
        // The push registration fetched a token and handed it on to the push listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSharedPreferences("NOTIFICATION_PREFERENCE", Context.MODE_PRIVATE).getString("FCMToken", null));
        new Globals.UmaIdStore().set("uma-1");
        assertEquals("uma-1", Prefs.getKey(app, "AM_UMA_ID"));
        // A second, fresh store instance reads the value back, so the value lives outside any one
        // instance.
        assertEquals("uma-1", new Globals.UmaIdStore().get());
    }
}
