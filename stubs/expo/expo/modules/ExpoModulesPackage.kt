/*
 * Stand-in for the package that Expo autolinking generates: the module classes that the
 * expo-module.config.json files on the class path name under android.modules.
 */
package expo.modules

import com.facebook.react.ReactPackage
import org.json.JSONObject

class ExpoModulesPackage : ReactPackage {
    val moduleClasses: List<String> by lazy {
        javaClass.classLoader!!.getResources("expo-module.config.json").toList().flatMap { url ->
            val modules = JSONObject(url.readText()).getJSONObject("android").getJSONArray("modules")
            List(modules.length()) { modules.getString(it) }
        }
    }
}
