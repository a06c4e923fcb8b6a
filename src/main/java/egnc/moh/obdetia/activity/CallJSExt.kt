/*
 * Makes the same encryption call as CallJS, but reads the script text from the asset only once and
 * keeps it. Each call still builds a fresh scope and re-evaluates that text, and every failure
 * ends in null instead of an exception.
 */
package egnc.moh.obdetia.activity

import egnc.moh.obdetia.nativeLib.App
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable

object CallJSExt {

    fun encrypt(data: String, key: String): String? {
        val context = Context.enter()
        context.optimizationLevel = -1
        return try {
            val scope: Scriptable = context.initStandardObjects()

            // 加载js代码
            context.evaluateString(scope, aesJsCode, "aes.js", 1, null)
            // 调用js的encrypt方法，也就是aes.js中定义的
            val obj = scope["encrypt", scope]
            if (obj is Function) {
                Context.toString(obj.call(context, scope, scope, arrayOf(data, key)))
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            Context.exit()
        }
    }

    private val aesJsCode: String by lazy {
        val assetManager = App.app.assets
        // bufferedReader decodes as UTF-8 by default.
        assetManager.open("enc/aes.js").use { it.bufferedReader().use { reader -> reader.readText() } }
    }
}
