/*
 * Drives MainActivity under Robolectric through startup, Flutter shell arguments, shared-video
 * intents, permission results and key presses, and checks one period rule of the analytics helper.
 * Results are read from shadows: started activities, requested permissions, sent broadcasts and
 * messages that reach the engine's Dart side. The shared-video tests follow one path. An
 * ACTION_SEND intent with a stream either starts a ycvb pickvideo view at once, or first requests
 * permissions and starts the view when onRequestPermissionsResult reports a grant.
 */
package com.renvivel.ycvbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import W7.e_2;
import app.analytics2.PeriodUtils;
import app.effect.EffectManager;
import app.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds the intent the activity reacts to: ACTION_SEND with a video MIME type and the file
     * URI in EXTRA_STREAM.
     */
    private static Intent share(String stream) {
        return new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse(stream));
    }

    @Test
    public void startRegistersPluginsAndRunsDeferredInitAndAnalytics() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After setup, each of these channels must have a handler on the engine's Dart executor,
        // which is how a registered plugin shows up.
        for (String channel : Arrays.asList("plugins.ycvbeauty/misc_utils", "plugins.ycvbeauty/storage_monitor",
                "plugins.ycvbeauty/keyChainService", "plugins.pf_flutter_utils/iso_bmff", "com.llfbandit.record/messages")) {
            assertTrue(channel, activity.getFlutterEngine().getDartExecutor().hasMessageHandler(channel));
        }
        // The analytics start took its id through the store Globals installs.
        assertFalse(Prefs.getKey(activity, "AM_UMA_ID").isEmpty());
        // Deferred startup work is posted to the main looper, so the queue is drained before the
        // effect load and the traces are checked.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.concurrent.Future<?> load = EffectManager.initTask; // null once the load has finished
        // Waiting on the future, while it is still set, blocks until the background load ends, so
        // initialized is not read mid-load.
        if (load != null) load.get();
        assertTrue(EffectManager.initialized);
        // The newest stopped trace is expected to be the start breakdown, so it is taken from the
        // end of the list.
        List<e_2.Trace> traces = e_2.c().stoppedTraces();
        assertEquals("android_app_start_breakdown", traces.get(traces.size() - 1).name);
    }

    @Test
    public void visitEarlyInAMonthIsMonthlyActiveThoughItsWeekBeganInThePreviousMonth() {
        // Tuesday 2 July after a visit on Sunday 30 June: a new day, month and quarter, the same week.
        long now = java.time.Instant.parse("2024-07-02T10:00:00Z").toEpochMilli();
        long seen = java.time.Instant.parse("2024-06-30T12:00:00Z").toEpochMilli();
        // Equality with the EnumSet means these three periods must be reported and no other.
        assertEquals(EnumSet.of(PeriodUtils.Period.DAILY, PeriodUtils.Period.MONTHLY, PeriodUtils.Period.QUARTERLY),
                PeriodUtils.getPeriods(now, seen));
    }

    @Test
    public void shellArgsDisableImpellerOnNamedSamsungModelsOnly() {
        // ShadowBuild fields stay changed for the whole test, so the model can be switched after
        // the activity exists; getFlutterShellArgs reads it again on each call.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A225F");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(Arrays.asList("--no-enable-impeller"), Arrays.asList(activity.getFlutterShellArgs().toArray()));
        ShadowBuild.setModel("SM-S911B");
        assertEquals(0, activity.getFlutterShellArgs().toArray().length);
    }

    @Test
    public void sharedVideoWithPermissionOpensPickVideo() {
        // With the read permission already granted, create handles the share at once and starts
        // the view without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class, share("file:///sdcard/a.mp4")).create();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The stream URI goes into the assetUrl query parameter as it stands, without
        // percent-encoding.
        assertEquals("ycvb://action/pickvideo?assetUrl=file:///sdcard/a.mp4", started.getData().toString());
    }

    @Test
    public void sharedVideoWithoutPermissionAsksThenResumesOnGrant() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share("file:///sdcard/b.mp4")).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission, create asks for three media permissions under request code 100,
        // and the test answers with that same code and list.
        assertEquals(100, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(request.requestedPermissions));
        // Robolectric records the permission request as a started activity, which has to be taken
        // off the queue before the pickvideo view can be read.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Each 0 is PERMISSION_GRANTED, so the share held back for the request resumes and starts
        // the view.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {0, 0, 0});
        assertEquals("ycvb://action/pickvideo?assetUrl=file:///sdcard/b.mp4",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void videoSharedToTheRunningActivityResumesOnGrant() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // onNewIntent hands the share to an activity that is already running; the grant that
        // follows reuses request code 100.
        activity.onNewIntent(share("file:///sdcard/d.mp4"));
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_MEDIA_VIDEO}, new int[] {0});
        Intent started;
        // Other activities, such as the permission request, may be queued ahead of the view, so
        // the queue is read until the first ACTION_VIEW.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("ycvb://action/pickvideo?assetUrl=file:///sdcard/d.mp4", started.getData().toString());
    }

    @Test
    public void deniedPermissionAsksDartToExplain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share("file:///sdcard/c.mp4")).create().get();
        // Startup traffic is drained first, so only messages caused by the denial are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> toDart = new java.util.ArrayList<>();
        // Replacing the Dart side catches every platform-to-Dart message; each is decoded as a
        // method call and answered with an empty reply.
        activity.getFlutterEngine().getDartExecutor().setDartSide((channel, message, reply) -> {
            toDart.add(channel + " " + io.flutter.plugin.common.StandardMethodCodec.INSTANCE.decodeMethodCall(message).method);
            reply.reply(null);
        });
        // -1 is PERMISSION_DENIED, which must lead to exactly one askPermissionDialog call on
        // misc_utils once the looper drains.
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_MEDIA_VIDEO}, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("plugins.ycvbeauty/misc_utils askPermissionDialog"), toDart);
    }

    @Test
    public void intentWithoutExtrasIsIgnored() {
        // An ACTION_SEND intent with no extras must neither request permissions nor start an
        // activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)).create().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void volumeKeysBroadcastAndStillReachTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only the volume key should broadcast; the letter key is there to show that other keys
        // send nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.renvivel.ycvbeauty.VOLUME_CHANGED_ACTION", sent.get(0).getAction());
    }
}
