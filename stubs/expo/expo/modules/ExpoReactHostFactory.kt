/*
 * Stand-in for Expo's ExpoReactHostFactory and the host it builds. On the first activity the host
 * creates each autolinked module, gives it its AppContext and runs its OnCreate; it keeps the
 * current activity, hands activity results to every module's OnActivityResult, and runs OnDestroy
 * when the activity finishes. modules holds them by Name, for the caller where JavaScript stands.
 */
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload

object ExpoReactHostFactory {
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ExpoReactHost(context, packageList)
}

class ExpoReactHost(context: Context, private val packages: List<ReactPackage>) : ReactHost {
    val appContext = AppContext(context)
    @Volatile var component: String? = null
        private set
    @Volatile var modules: Map<String, Module> = emptyMap()
        private set

    @Synchronized
    override fun onHostResume(activity: Activity, component: String?) {
        this.component = component
        appContext.currentActivity = activity
        if (modules.isNotEmpty()) return
        modules = packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.moduleClasses }
            .map { Class.forName(it, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as Module }
            .onEach { it.appContext = appContext }
            .associateBy { it.definicion.name }
        modules.values.forEach { it.definicion.onCreate() }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        modules.values.forEach {
            it.definicion.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data))
        }

    @Synchronized
    override fun onHostDestroy(activity: Activity) {
        if (appContext.currentActivity !== activity) return
        appContext.currentActivity = null
        if (!activity.isFinishing) return
        modules.values.forEach { it.definicion.onDestroy() }
        modules = emptyMap()
    }
}
