/*
 * Returns true when every hosted VenusLive except the given one passes checkLockPaths for the
 * given paths; a null host or an empty list also gives true.
 */
package app.effect2

import com.torletro.youcammakeup.core.VenusLive

class ModelPathsCheckTask(
    private val service: EffectServicePlugin,
    private val lock: VenusLive,
    private val paths: EffectServicePlugin.ModelPaths
) : () -> Boolean {
    override fun invoke(): Boolean {
        return (EffectServicePlugin.getHost(service)?.venusLives ?: emptyList()).all { youvl ->
            youvl === lock || EffectServicePlugin.checkLockPaths(
                service,
                youvl,
                paths
            ) }
    }
}
