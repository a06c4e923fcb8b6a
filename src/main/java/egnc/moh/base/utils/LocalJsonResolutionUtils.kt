/*
 * Reads an asset file as text and joins its lines with no separator, dropping line breaks; a
 * missing file throws IOException.
 */
package egnc.moh.base.utils

import android.content.Context

class LocalJsonResolutionUtils {
    companion object {
        fun getJson(context: Context, fileName: String): String {
            //将json数据变成字符串
            val stringBuilder = StringBuilder()
            context.assets.open(fileName).bufferedReader().use {
                it.forEachLine { line ->
                    stringBuilder.append(line)
                }

            }
            return stringBuilder.toString()
        }
    }
}
