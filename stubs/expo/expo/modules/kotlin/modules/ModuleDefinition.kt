/*
 * Stand-in for Expo's module definition DSL. The block runs once and records the name, the events,
 * the lifecycle blocks and each function by name; the host and Module run them from there.
 * Arguments arrive as JavaScript would send them (numbers as Double) and are cast to the
 * parameter types; an AsyncFunction gets its Promise as the last argument.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private val events = HashSet<String>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()
    @PublishedApi internal val functions = HashMap<String, (List<Any?>) -> Any?>()
    @PublishedApi internal val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()
    internal var onCreate: () -> Unit = {}
    internal var onDestroy: () -> Unit = {}
    internal var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult = body
    }

    @JvmName("FunctionWithoutArgs")
    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    /**
     * Each argument is only cast to its parameter type, here and in the other typed Function and
     * AsyncFunction overloads. A Double that JavaScript sends to an Int parameter therefore throws
     * ClassCastException in this stub, unlike Expo, which converts the number to the declared
     * type.
     */
    inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { a -> body(a[0] as P0) }
    }

    inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1) }
    }

    inline fun <reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> Any?) {
        functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        asyncFunctions[name] = { _, p -> body(p) }
    }

    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
        asyncFunctions[name] = { a, p -> body(a[0] as P0, p) }
    }

    internal fun call(function: String, args: List<Any?>): Any? =
        (functions[function] ?: throw NoSuchMethodException("$name.$function"))(args)

    internal fun callAsync(function: String, args: List<Any?>, promise: Promise) {
        val body = asyncFunctions[function] ?: throw NoSuchMethodException("$name.$function")
        try {
            body(args, promise)
        } catch (e: Exception) {
            promise.reject("ERR_UNEXPECTED", e.message, e)
        }
    }

    internal fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
        listeners.getOrPut(event) { CopyOnWriteArrayList() } += listener
    }

    internal fun send(event: String, body: Map<String, Any?>?) {
        require(event in events) { "$name does not declare the event $event" }
        listeners[event]?.forEach { it(body) }
    }
}
