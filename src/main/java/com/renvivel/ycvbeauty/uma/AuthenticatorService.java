package com.renvivel.ycvbeauty.uma;

import account.AccountAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Service to handle Account authentication. It instantiates the authenticator and returns its IBinder. */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }

}
