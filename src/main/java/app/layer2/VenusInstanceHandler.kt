/*
 * Adapts VenusLive to InstanceHandler. Each Any-typed override casts to VenusLive and calls a
 * typed helper, so any other object throws ClassCastException. Being active means the models are
 * loaded, and setActive loads or unloads them through loadModels. Configure and release use check,
 * so a false result from the instance throws IllegalStateException.
 */
package app.layer2

import com.torletro.youcammakeup.core.VenusLive
import com.torletro.youcammakeup.core.VenusLiveProvider
import com.torletro.youcammakeup.jniproxy.CUIVenusLive
import u3.VenusTrackingMode

internal object VenusInstanceHandler : InstanceHandler {
    override fun obtainInstance(): VenusLive = VenusLiveProvider.obtain()

    override fun configure(instance: Any) {
        configureInstance(instance as VenusLive)
    }

    override fun clear(instance: Any) {
        clearInstance(instance as VenusLive)
    }

    override fun release(instance: Any) {
        releaseInstance(instance as VenusLive)
    }

    override fun isActive(instance: Any): Boolean = isInstanceActive(instance as VenusLive)

    override fun setActive(instance: Any, active: Boolean) {
        setInstanceActive(instance as VenusLive, active)
    }

    internal fun configureInstance(instance: VenusLive) {
        // Sets the face limit to the value CUIVenusLive reports and then switches to video
        // tracking mode. If the limit call fails, the mode is never set.
        check(instance.setMaxDetectedFaceNumber(CUIVenusLive.getMaxDetectedFaceNumber())) {
            "SetMaxDetectedFaceNumber failed for an app-owned Venus instance."
        }
        instance.setTrackingMode(VenusTrackingMode.VN_VIDEO_TRACKING_MODE)
    }

    internal fun clearInstance(instance: VenusLive) {
        instance.reset()
    }

    internal fun isInstanceActive(instance: VenusLive): Boolean = instance.isModelLoaded()

    internal fun setInstanceActive(instance: VenusLive, active: Boolean) {
        instance.loadModels(active)
    }

    /**
     * Throws rather than returning when the internal model cannot be released.
     */
    internal fun releaseInstance(instance: VenusLive) {
        check(instance.releaseInternalModel()) {
            "ReleaseInternalModel failed for an app-owned Venus instance."
        }
    }
}
