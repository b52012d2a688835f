/*
 * Checks that a locale-change broadcast makes the application's resources pick up the new system
 * locale. The system configuration is switched to French and the broadcast is sent. The test then
 * polls up to 100 times, idling the main looper and sleeping 20 ms each round, which gives the
 * refresh about two seconds before the final assertion.
 */
package com.pf.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.LocaleList;
import android.os.Looper;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {
    @Test
    public void localeChangeRefreshesTheAppLocale() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources.getSystem().getConfiguration().setLocales(new LocaleList(Locale.FRANCE));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        for (int i = 0; i < 100 && !Locale.FRANCE.equals(currentLocale(app)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20); // the refresh runs on the I/O scheduler
        }
        assertEquals(Locale.FRANCE, currentLocale(app));
    }

    /**
     * Returns the first entry of the app's configured locale list.
     */
    private static Locale currentLocale(Application app) {
        return app.getResources().getConfiguration().getLocales().get(0);
    }
}
