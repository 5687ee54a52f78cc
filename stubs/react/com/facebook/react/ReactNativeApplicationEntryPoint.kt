/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint. React Native loads its native
 * libraries here; this JVM has none to load.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) = Unit
}
