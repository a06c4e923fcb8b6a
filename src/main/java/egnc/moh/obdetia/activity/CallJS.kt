/*
 * Runs the encrypt function defined in the enc/aes.js asset through Rhino, rebuilding the whole
 * JavaScript environment on every call: it enters a context, creates a global scope, evaluates the
 * script, looks up encrypt, calls it with data and key, and exits the context.
 */
package egnc.moh.obdetia.activity

import egnc.moh.obdetia.nativeLib.App
import java.io.InputStreamReader
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable

object CallJS {

    fun encrypt(data: String, key: String): String? {
        val os = arrayOf<Any>(data, key)
        val context = Context.enter()
        // Rhino's generated classes are JVM bytecode that Android cannot load, so the script runs
        // interpreted.
        context.optimizationLevel = -1
        return try {
            val scope: Scriptable = context.initStandardObjects()

            val assetManager = App.app.assets
            // 加载js文件
            try {
                val inputStream = assetManager.open("enc/aes.js")
                val inputStreamReader = InputStreamReader(inputStream)
                inputStreamReader.use {
                    context.evaluateReader(scope, inputStreamReader, "JavaScript", 1, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // 调用js的encrypt方法，也就是aes.js中定义的
            val obj = scope["encrypt", scope]
            if (obj is Function) {
                // Errors thrown inside the JavaScript call are not caught and reach the caller
                // once finally exits the context.
                Context.toString(obj.call(context, scope, scope, os))
            } else {
                null
            }
        } finally {
            Context.exit()
        }
    }
}
