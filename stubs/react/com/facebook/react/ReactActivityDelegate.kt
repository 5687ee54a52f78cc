/*
 * Stand-in for React Native's ReactActivityDelegate: ties the activity to the application's
 * ReactHost, which runs the main component and its native modules.
 */
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
    private val reactHost: ReactHost get() = (activity.application as ReactApplication).reactHost

    open fun onCreate(savedInstanceState: Bundle?) = reactHost.onHostResume(activity, mainComponentName)

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        reactHost.onActivityResult(activity, requestCode, resultCode, data)

    open fun onDestroy() = reactHost.onHostDestroy(activity)
}
