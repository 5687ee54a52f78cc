/*
 * Stand-in for React Native's ReactHost: what an activity tells the host that runs its component.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
    /** The activity shows [component]; the first call starts the host and its modules. */
    fun onHostResume(activity: Activity, component: String?)

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    fun onHostDestroy(activity: Activity)
}
