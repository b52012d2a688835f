package com.pf.common;

import assets.AssetPathResolver;

import clip.ClipCrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.context.AppContextHolder;
import io.reactivex.schedulers.Schedulers;
import task.Task;
import taskchain.TaskChain;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        TaskChain.fromTask(new Task() {
            @Override
            public void run() {
                AppContextHolder.refreshLocale();
            }
        }).runOn(Schedulers.io()).subscribe(AssetPathResolver.ON_COMPLETE, ClipCrop.IoUtils);
    }
}
