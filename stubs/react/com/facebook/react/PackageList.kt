/*
 * Stand-in for the PackageList that React Native autolinking generates. Here the only package is
 * Expo's, whose modules come from the expo-module.config.json files on the class path.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
    val packages: MutableList<ReactPackage> get() = mutableListOf(ExpoModulesPackage())
}
