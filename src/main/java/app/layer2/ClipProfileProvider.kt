/*
 * Looks up a filter pipeline by clip profile id and time; the Disabled variant always returns
 * null.
 */
package app.layer2

import app.media3.FilterPipeline

interface ClipProfileProvider {
  val isEnabled: Boolean
  fun getProfile(clipProfileId: String, timeUs: Long): FilterPipeline?

  data object Disabled : ClipProfileProvider {
    override val isEnabled = false
    override fun getProfile(clipProfileId: String, timeUs: Long): FilterPipeline? = null
  }
}
