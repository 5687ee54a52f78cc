/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level and Fabric flag. */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
    val fabricEnabled: Boolean = true
}
