/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher. Expo hands these calls to the application
 * listeners of its packages; the autolinked packages here declare none.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
    fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) = Unit

    fun onConfigurationChanged(
        @Suppress("UNUSED_PARAMETER") application: Application,
        @Suppress("UNUSED_PARAMETER") newConfig: Configuration,
    ) = Unit
}
