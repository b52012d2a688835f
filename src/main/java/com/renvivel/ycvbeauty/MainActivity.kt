package com.renvivel.ycvbeauty

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.analytics2.Analytics
import app.obtalix.CompareExoPlayerPlugin
import app.obtalix.ObtaLixPlayerPlugin
import app.effect.EffectManager
import app.layer2.FaceRecognizeHost
import app.log.Logger
import app.log.UriConverter
import app.notification.NotificationPlugin
import app.plugins.LanguageRecognizerPlugin
import app.plugins.MiscUtilsPlugin
import app.plugins.NlpUtilsPlugin
import app.plugins.StartupMetrics
import backgroundcache.BackgroundCachePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import java.util.ArrayList
import java.util.Locale
import keychain.KeyChainPlugin
import app.prefs.DefaultSlotPolicy
import app.device.ProductionSupport
import storage.monitor.StorageMonitorPlugin
import texture.player.NativePlayerTexturePlugin

class MainActivity: FlutterActivity(), ComponentCallbacks2 {
    /**
     * Holds the last known configuration, so onConfigurationChanged can log the old and new values
     * side by side.
     */
    private var configuration: Configuration? = null
    /**
     * The instance registered with the engine is the same one used later to show the
     * permission-denied dialog.
     */
    private var storagePlugin: MiscUtilsPlugin = MiscUtilsPlugin()
    /**
     * Makes sure the deferred post-resume init is posted only on the first onResume of this
     * activity instance.
     */
    private var postedInitialTask = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val pluginRegistrationStartedAtMs = SystemClock.uptimeMillis()
        // Generated plugin registration happens inside super and is timed separately from the
        // custom plugins added below.
        super.configureFlutterEngine(flutterEngine)
        StartupMetrics.putElapsed(
            "generated_plugin_registration_ms",
            pluginRegistrationStartedAtMs,
        )
        val customPluginRegistrationStartedAtMs = SystemClock.uptimeMillis()
        // register all custom plugins
        flutterEngine.plugins.add(storagePlugin)
        flutterEngine.plugins.add(DefaultSlotPolicy())
        flutterEngine.plugins.add(NotificationPlugin())
        flutterEngine.plugins.add(StorageMonitorPlugin(this.context))
        // One FaceRecognizeHost is registered together with four plugins created from it, so those
        // plugins are tied to this shared host instance.
        FaceRecognizeHost().also {
            flutterEngine.plugins.add(it)
            flutterEngine.plugins.add(it.createAnalyzerPlugin())
            flutterEngine.plugins.add(it.createOverlayPlugin())
            flutterEngine.plugins.add(it.createTrackerPlugin())
            flutterEngine.plugins.add(it.createDetectorPlugin())
        }
        flutterEngine.plugins.add(NativePlayerTexturePlugin())
        flutterEngine.plugins.add(BackgroundCachePlugin())
        flutterEngine.plugins.add(ObtaLixPlayerPlugin())
        flutterEngine.plugins.add(CompareExoPlayerPlugin())
        flutterEngine.plugins.add(KeyChainPlugin())
        flutterEngine.plugins.add(LanguageRecognizerPlugin())
        flutterEngine.plugins.add(NlpUtilsPlugin())
        StartupMetrics.putElapsed(
            "custom_plugin_registration_ms",
            customPluginRegistrationStartedAtMs,
        )
    }

    private fun initPostResume() {
        val glfxStartedAtMs = SystemClock.uptimeMillis()
        EffectManager.init(this)
        StartupMetrics.putElapsed("post_resume_glfx_init_ms", glfxStartedAtMs)
        val deviceCapabilityStartedAtMs = SystemClock.uptimeMillis()
        ProductionSupport.initDeviceCapability(this)
        StartupMetrics.putElapsed(
            "post_resume_device_capability_init_ms",
            deviceCapabilityStartedAtMs,
        )
    }

    private fun handleShareIntent(intent: Intent) {
        // Intents without extras cannot carry EXTRA_STREAM, so they are dropped before the action
        // is even checked; actions other than ACTION_SEND are ignored too.
        if (intent.extras == null) {
            return
        }
        if (intent.action == Intent.ACTION_SEND) {
            // The check always uses READ_EXTERNAL_STORAGE, but on API 33+ the request asks for the
            // media permissions instead. Code 100 routes the answer to onRequestPermissionsResult,
            // which re-reads the activity's current intent.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
                Logger.d("MainActivity", "has storage permission")
                launchPickVideo(intent)
            } else {
                Logger.d("MainActivity", "request storage permission")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val permissions = listOf(Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO)
                    ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 100)
                } else {
                    val permissions = listOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 100)
                }
            }
        }
    }

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = ArrayList<String>()
        args.addAll(super.getFlutterShellArgs().toArray())

        if (isImpellerDisabledDevice()) {
            // If the flag is already present, the args are returned unchanged so it is not added
            // twice.
            if (args.contains("--no-enable-impeller")) return FlutterShellArgs(args.toTypedArray())
            Logger.d("MainActivity", "Disable Impeller for this device")

            args.add("--no-enable-impeller")
        }
        return FlutterShellArgs(args.toTypedArray())
    }

    /**
     * Example: manufacturer "samsung", model "SM-A325F" becomes "sm-a325f", which contains "a32",
     * so the result is true on any SDK. A Samsung on API 31 (S) is also true. A Samsung "sm-s911b"
     * on API 33 is false, and non-Samsung devices are always false.
     */
    private fun isImpellerDisabledDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
        val model = Build.MODEL.lowercase(Locale.US)
        val sdkInt = Build.VERSION.SDK_INT

        val isSamsung = manufacturer.contains("samsung")
        val isLegacyModel =
            model.contains("a32") || model.contains("a22") || model.contains("m32")

        return (isSamsung && isLegacyModel) || (isSamsung && sdkInt <= Build.VERSION_CODES.S)
    }

    private fun launchPickVideo(intent: Intent) {
        val videoUri = intent.extras?.getParcelable<Uri>(Intent.EXTRA_STREAM)
        val mimeType = intent.type
        Logger.d("MainActivity", "videoUri: " + videoUri + ", mimeType: " + mimeType)

        var assetUrl = videoUri
        // With no stream URI, assetUrl stays null. When UriConverter cannot resolve a file path,
        // the original shared URI is passed through unconverted.
        if (videoUri != null) {
            // try convert to asset
            val localPath = UriConverter.getFilePath(videoUri)
            if (localPath != null) {
                val localVideoUri = Uri.parse("file://" + localPath)
                val convertedUri = UriConverter.convert(localVideoUri, UriConverter.MediaType.VIDEO)
                assetUrl = convertedUri
            }
        }

        val resultIntent = Intent(Intent.ACTION_VIEW)
        // The chosen URI is appended to the query as is and sent out as a new ACTION_VIEW intent.
        resultIntent.setData(Uri.parse("ycvb://action/pickvideo?assetUrl=" + assetUrl))
        startActivity(resultIntent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.d("MainActivity", "onConfigurationChanged old: $configuration")
        Logger.d("MainActivity", "onConfigurationChanged new: $newConfig")
        configuration = newConfig
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StartupMetrics.markActivityCreate()
        val superOnCreateStartedAtMs = SystemClock.uptimeMillis()
        super.onCreate(savedInstanceState)
        StartupMetrics.putElapsed("flutter_activity_on_create_ms", superOnCreateStartedAtMs)
        // createCount lives in the companion, so it keeps counting across activity instances in
        // the same process.
        createCount++
        configuration = resources.configuration
        Logger.d("MainActivity", "onCreate ($createCount), configure($configuration)")
        // This covers shares that arrive on a cold start; onNewIntent covers shares that arrive
        // while the activity already exists.
        handleShareIntent(intent)
        StartupMetrics.reportActivityCreate()
    }

    public override fun onDestroy() {
        super.onDestroy()
        Logger.d("MainActivity", "onDestroy")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("MainActivity", "onKeyDown: $keyCode")
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys also send a broadcast with a custom action, but they still go to super,
            // so normal volume handling is kept.
            val volumeChangeIntent = Intent("com.renvivel.ycvbeauty.VOLUME_CHANGED_ACTION")
            context.sendBroadcast(volumeChangeIntent)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come first, because a later permission grant calls launchPickVideo with
        // the activity's intent and not this parameter.
        setIntent(intent)
        handleShareIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        Logger.d("MainActivity", "onPause")
    }

    override fun onRequestPermissionsResult(requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        if (requestCode == 100) {
            // Only the first result is checked: READ_MEDIA_VIDEO on API 33+ and
            // READ_EXTERNAL_STORAGE below that. An empty array, as when the request is cancelled,
            // counts as denied.
            val hasStorageAccess =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (hasStorageAccess) {
                launchPickVideo(intent)
            } else {
                Logger.d("MainActivity", "Not agree storage permission")
                storagePlugin.showPermissionDialog()
            }
            // Request 100 is handled completely here, and super is not called for it.
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        StartupMetrics.reportActivityResume()
        if (!postedInitialTask) {
            postedInitialTask = true
            // postOnAnimation waits for the next frame, and postDeferred then queues one more
            // message, so heavy init runs after the first resumed frame instead of blocking it.
            window.decorView.postOnAnimation { postDeferred(this) }
        }
    }

    override fun onStart() {
        super.onStart()
        Analytics.start()
    }

    override fun onStop() {
        Logger.d("MainActivity", "onStop")
        // Analytics is stopped before super.onStop, mirroring the start that runs after
        // super.onStart.
        Analytics.stop()
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            // The listed trim levels are logged by value, and any other value is logged as
            // unknown; none of the branches frees memory here.
            TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_COMPLETE, TRIM_MEMORY_MODERATE, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_UI_HIDDEN -> Logger.d(
                "MainActivity",
                "Memory level: $level"
            )

            else -> Logger.d("MainActivity", "Unknown memory level: $level")
        }
    }

    companion object {
        private var createCount = 0
        private val lock = Any()

        public fun getLock(): Any = lock

        /**
         * The methods are static and take the activity explicitly, and postDeferred adds a second
         * post after the animation callback.
         */
        private fun postDeferred(activity: MainActivity) {
            activity.window.decorView.post { runDeferred(activity) }
        }

        private fun runDeferred(activity: MainActivity) {
            try {
                activity.initPostResume()
            } finally {
                // The finally block makes sure startup metrics are reported even if effect or
                // device-capability init throws.
                StartupMetrics.reportStartupMetrics()
            }
        }
    }
}
