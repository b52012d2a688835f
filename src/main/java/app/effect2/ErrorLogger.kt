/*
 * Sends any throwable to the shared logger under the plugin's error tag.
 */
package app.effect2

import app.log.Logger

object ErrorLogger {
    
    internal fun logError(e: Throwable) {
        Logger.error("EffectServicePlugin", "onError", e)
    }
}
