/*
 * Holds a changed flag plus a Configuration, left null unless the two-argument constructor is
 * used.
 */
package app.config

import android.content.res.Configuration

class ConfigChangeState(val isChanged: Boolean) {
  @JvmField var newConfig: Configuration? = null

  constructor(isChanged: Boolean, newConfig: Configuration) : this(isChanged) {
    this.newConfig = newConfig
  }
}
