/* Stand-in for Expo's AppContext: the Android context and the activity that JavaScript runs in. */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
    @Volatile var currentActivity: Activity? = null
        internal set
}
