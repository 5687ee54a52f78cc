/*
 * Stand-in for Expo's Module. The host creates it, sets appContext and reads definition() once.
 * call, callAsync and addListener are the JavaScript side: a function by name with its arguments,
 * and the listeners that sendEvent delivers to.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinition

    internal val definicion: ModuleDefinition by lazy { definition() }

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = definicion.send(name, body)

    fun call(function: String, vararg args: Any?): Any? = definicion.call(function, args.toList())

    fun callAsync(function: String, vararg args: Any?): JsPromise =
        JsPromise().also { definicion.callAsync(function, args.toList(), it) }

    fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) =
        definicion.addListener(event, listener)
}
