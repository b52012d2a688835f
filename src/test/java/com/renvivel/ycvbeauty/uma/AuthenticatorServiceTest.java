/*
 * Checks that a created AuthenticatorService answers a bind for the account authenticator action
 * with a binder implementing IAccountAuthenticator.
 */
package com.renvivel.ycvbeauty.uma;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import account.AccountAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {
    @Test
    public void bindGivesTheAuthenticatorBinder() {
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        // A non-null local interface means the binder lives in this process rather than being a
        // proxy.
        assertTrue(binder.queryLocalInterface("android.accounts.IAccountAuthenticator") != null);
    }
}
