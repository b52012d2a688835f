/*
 * Refreshes the app's locale state when a broadcast arrives. The receiver runs
 * AppContextHolder.refreshLocale() inside an RxJava Completable on the io scheduler, so the
 * refresh happens off the thread that called onReceive. Completion and errors go to the two
 * handlers passed to subscribe.
 */
package com.pf.common;

import assets.AssetPathResolver;

import clip.ClipCrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.context.AppContextHolder;
import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive returns as soon as the Completable is subscribed, and it never reads the
        // context or the intent.
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                AppContextHolder.refreshLocale();
            }
        }).subscribeOn(Schedulers.io()).subscribe(AssetPathResolver.ON_COMPLETE, ClipCrop.IoUtils);
    }
}
