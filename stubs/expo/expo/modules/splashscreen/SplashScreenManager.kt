/*
 * Stand-in for Expo's SplashScreenManager, which keeps a splash over the activity until JavaScript
 * draws; no JavaScript draws here, so there is no splash to keep.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    fun registerOnActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) = Unit
}
