/*
 * Carries a changed flag and a Configuration that is null unless the second constructor supplied
 * it.
 */
package app.config

import android.content.res.Configuration

class ConfigChangeInfo(val isChanged: Boolean) {
  @JvmField var newConfig: Configuration? = null

  constructor(isChanged: Boolean, newConfig: Configuration) : this(isChanged) {
    this.newConfig = newConfig
  }
}
