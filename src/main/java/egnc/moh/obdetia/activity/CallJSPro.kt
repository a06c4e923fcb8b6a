/*
 * Evaluates enc/aes.js once and caches its global scope and encrypt function, so each encrypt call
 * only enters a Rhino context and invokes the cached function. ensureInitialized must run before
 * the fields are read. It checks an AtomicBoolean both outside and inside a lock so only one
 * thread loads the script. A failed load leaves the flag false, so encrypt returns null and the
 * next call tries to load again.
 */
package egnc.moh.obdetia.activity

import egnc.moh.obdetia.nativeLib.App
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable

object CallJSPro {

    /**
     * Set together with encryptFunction, and only when a load succeeds.
     */
    private var scope: Scriptable? = null
    private var encryptFunction: Function? = null
    private val initialized = AtomicBoolean(false)

    fun encrypt(data: String, key: String): String? {
        ensureInitialized()
        // Null here means the load failed.
        val fn = encryptFunction ?: return null

        val context = Context.enter()
        context.optimizationLevel = -1
        return try {
            // The scope built under the earlier context is reused here as both the scope and the
            // this object.
            Context.toString(fn.call(context, scope, scope, arrayOf(data, key)))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            Context.exit()
        }
    }

    private fun ensureInitialized() {
        // This fast path skips the lock once a load has succeeded.
        if (initialized.get()) return

        synchronized(this) {
            // Checked again because another thread may have finished loading while this one waited
            // for the lock.
            if (initialized.get()) return

            val context = Context.enter()
            context.optimizationLevel = -1
            try {
                val scope = context.initStandardObjects()

                val assetManager = App.app.assets
                val inputStream = assetManager.open("enc/aes.js")
                InputStreamReader(inputStream).use { reader ->
                    context.evaluateReader(scope, reader, "aes.js", 1, null)
                }

                val fn = scope.get("encrypt", scope)
                if (fn is Function) {
                    encryptFunction = fn
                    this.scope = scope
                    // Set last, so a thread that reads true also sees both fields assigned above.
                    initialized.set(true)
                } else {
                    // Caught just below and only logged, so the object stays uninitialized.
                    throw IllegalStateException("JS 文件中未定义 encrypt 函数")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                Context.exit()
            }
        }
    }
}
