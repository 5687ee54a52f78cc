/*
 * Hosts the JavaScript root component "main" inside an Android activity. The React delegate is
 * wrapped by Expo's delegate wrapper, and Fabric follows the new-architecture flag. Back presses
 * send the task to the background on older Android versions. The splash screen is registered
 * before the activity's own creation runs.
 */
package com.synoria.centinela

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // The anonymous DefaultReactActivityDelegate subclass supplies the component name and
    // fabricEnabled, and the Expo wrapper receives that delegate.
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * On Android R and below, moves the task to the background instead of finishing
    * the root activity.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack(false) moves the task only when this activity is the task root and
          // returns false otherwise, so only a non-root activity falls through to finishing.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // From Android S on, use the default back button implementation.
      super.invokeDefaultOnBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registration comes before super.onCreate, and super gets null instead of the saved bundle,
    // so no earlier saved state is restored.
    SplashScreenManager.registerOnActivity(this)
    super.onCreate(null)
  }

}
