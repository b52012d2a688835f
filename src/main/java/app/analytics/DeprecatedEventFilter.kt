/*
 * Removes deprecated analytics data according to rules read from the app settings. enable() turns
 * the filter on and parses a JSON rules string into two collections: per-event rules listing
 * parameter keys to drop, and a set of event names to drop entirely. removeDeprecatedParams strips
 * the listed keys from a parameter map, and removeDeprecatedEvents deletes matching FaceData
 * entries from a list. Both do nothing while enabled is false, and every public method returns
 * early when CrashGuard reports this class as crashing and passes thrown errors to
 * CrashGuard.handle.
 */
package app.analytics

import app.crash.CrashGuard
import app.events.FaceData
import app.internal.Adjustment
import app.internal.MaskTexture
import app.internal.UriSchemes
import com.facebook.e_2
import org.json.JSONArray
import org.json.JSONObject

object DeprecatedEventFilter{

  /**
   * Public and settable directly, so the two filter methods can run without any rules having been
   * loaded.
   */
  var enabled = false

  private var deprecatedParamRules: MutableList<DeprecatedEventRule> = ArrayList()
  private var deprecatedEvents: MutableSet<String> = HashSet()

  @JvmStatic
  fun enable() {
    if (CrashGuard.isCrashing(DeprecatedEventFilter::class.java)) {
      return
    }
    try {
      enabled = true
      loadDeprecatedRules()
    } catch (t: Throwable) {
      CrashGuard.handle(t, DeprecatedEventFilter::class.java)
    }
  }

  @JvmStatic
  fun removeDeprecatedParams(parameters: MutableMap<String, Any?>, eventName: String) {
    if (CrashGuard.isCrashing(DeprecatedEventFilter::class.java)) {
      return
    }
    try {
      if (!enabled) {
        return
      }
      // The keys are copied so that removing entries from parameters inside the loop does not
      // modify the collection being iterated.
      val keys: MutableList<String> = ArrayList(parameters.keys)
      // Iterates a snapshot of the rules, so a reload that clears and refills the list does not
      // alter the list mid-loop.
      for (rule in ArrayList(deprecatedParamRules)) {
        if (rule.getEventName() == eventName) {
          for (param in keys) {
            if (rule.getDeprecateParams().contains(param)) {
              parameters.remove(param)
            }
          }
        }
      }
    } catch (t: Throwable) {
      CrashGuard.handle(t, DeprecatedEventFilter::class.java)
    }
  }

  @JvmStatic
  fun removeDeprecatedEvents(events: MutableList<FaceData>) {
    if (CrashGuard.isCrashing(DeprecatedEventFilter::class.java)) {
      return
    }
    try {
      if (!enabled) {
        return
      }
      val iter = events.iterator()
      while (iter.hasNext()) {
        val event: FaceData = iter.next()
        if (deprecatedEvents.contains(event.getEventName())) {
          // Removing through the iterator deletes entries in place without a concurrent
          // modification error.
          iter.remove()
        }
      }
    } catch (t: Throwable) {
      CrashGuard.handle(t, DeprecatedEventFilter::class.java)
    }
  }

  @Synchronized
  private fun loadDeprecatedRules() {
    if (CrashGuard.isCrashing(this)) {
      return
    }
    try {
      val settings: MaskTexture = Adjustment
        .getAppSettings(e_2.n(), false) ?: return
      val rules: String? = settings.getDeprecatedRules()
      if (rules.isNullOrEmpty()) {
        return
      }
      val obj = JSONObject(rules)
      // Only the parameter rules are rebuilt on each load; deprecatedEvents is only ever added to.
      deprecatedParamRules.clear()
      val it = obj.keys()
      while (it.hasNext()) {
        val key = it.next()
        // getJSONObject throws if the value is not an object, and the Exception catch below then
        // ends the whole load, keeping whatever rules were added so far.
        val restrictions: JSONObject? = obj.getJSONObject(key)
        if (restrictions != null) {
          // A missing flag reads as false. For
          // {"buy":{"is_deprecated_event":true},"view":{"deprecated_param":["a"]}}, "buy" joins
          // deprecatedEvents and "view" gets a rule removing key "a".
          val isDeprecatedEvent = restrictions.optBoolean("is_deprecated_event")
          if (isDeprecatedEvent) {
            deprecatedEvents.add(key)
          } else {
            val deprecatedParam: JSONArray? = restrictions.optJSONArray("deprecated_param")
            val deprecatedParams: MutableList<String> = ArrayList()
            // Starts with an empty list, so an entry without deprecated_param yields a rule that
            // removes nothing.
            val rule = DeprecatedEventRule(key, deprecatedParams)
            if (deprecatedParam != null) {
              rule.setDeprecateParams(UriSchemes.parseDeprecatedParams(deprecatedParam))
            }
            deprecatedParamRules.add(rule)
          }
        }
      }
    } catch (e: Exception) {
      // No-op
    } catch (t: Throwable) {
      CrashGuard.handle(t, this)
    }
  }

  /**
   * Pairs one event name with the parameter keys to strip from that event's parameters.
   */
  class DeprecatedEventRule(private val eventName: String, private var deprecateParams: MutableList<String>) {
    fun getEventName(): String = eventName
    fun getDeprecateParams(): MutableList<String> = deprecateParams
    fun setDeprecateParams(deprecateParams: MutableList<String>) {
      this.deprecateParams = deprecateParams
    }
  }

}
