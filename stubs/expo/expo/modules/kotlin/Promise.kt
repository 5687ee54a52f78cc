/*
 * Stand-in for Expo's Promise, and the JS side of one: JsPromise is what a caller standing where
 * JavaScript stands gets back from an AsyncFunction, holding the value or the rejection once settled.
 */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}

class JsPromise : Promise {
    @Volatile var settled = false
        private set
    @Volatile var value: Any? = null
        private set
    /** The rejection's code, null while resolved or pending. */
    @Volatile var code: String? = null
        private set

    override fun resolve(value: Any?) = settle(value, null)

    override fun reject(code: String, message: String?, cause: Throwable?) = settle(message, code)

    @Synchronized
    private fun settle(value: Any?, code: String?) {
        if (settled) return
        this.value = value
        this.code = code
        settled = true
    }
}
