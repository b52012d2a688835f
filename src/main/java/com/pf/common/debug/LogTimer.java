/*
 * Writes timing lines to the Android log: milliseconds since the previous call, since epochOffset
 * and since class load, then the caller's location and parameters.
 */
package com.pf.common.debug;

import android.util.Log;

import app.log.Logger;

public class LogTimer
{
    private static boolean enabled = false;

    private static long lastLogTime;

    private static long startTime = System.currentTimeMillis();

    private static long epochOffset;

    public static void log(Object... params)
    {
        if (!enabled)
        {
            return;
        }
        long now = System.currentTimeMillis();
        // On the first call lastLogTime is zero, so this first figure is the whole current time in
        // milliseconds.
        long diff = now - lastLogTime;
        lastLogTime = now;
        Logger.Location loc = new Logger.Location(Thread.currentThread().getStackTrace()[3], params);
        // The format %,5d groups thousands and pads to five characters; for example, 1234 prints
        // as 1,234.
        Log.d("LogTime", String.format("[%,5d ms/%,5d ms/%,7d ms] : ", diff, lastLogTime - epochOffset, lastLogTime - startTime) + loc.message);
    }
}
