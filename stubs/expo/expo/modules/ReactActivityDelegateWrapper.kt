/* Stand-in for Expo's ReactActivityDelegateWrapper: passes every call to the wrapped delegate. */
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    /**
     * Expo's wrapper also calls its packages' activity lifecycle listeners here; this one skips
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)

    override fun onDestroy() = delegate.onDestroy()
}
