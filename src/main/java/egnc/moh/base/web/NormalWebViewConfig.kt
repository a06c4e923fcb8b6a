/*
 * Builds the option map for a web page from three sources in order: caller options, then query
 * parameters parsed from the URL, which overwrite them, then fixed defaults for any key still
 * absent.
 */
package egnc.moh.base.web

import android.net.Uri

object NormalWebViewConfig {

    private val _defaultConfig = mapOf(
        "system" to "no",
        "full_screen" to "yes",
        "title_bar" to "no",
        "has_shadow" to "yes",
        "title" to "",
        "fixed_title" to "yes"
    )

    fun configOptions(
        url: String, mOptions: Map<String, String>
    ): Map<String, String> {
        val options = mutableMapOf<String, String>()
        options.putAll(mOptions)


        val index = url.indexOf("?")
        if (index > 0) {
            url.substring(index + 1).split("&").forEach {
                val kv = it.split("=")
                // Pairs without exactly one '=', such as flag or a=b=c, are skipped; for
                // ?title=Hi%20there the entry becomes title to Hi there.
                if (kv.size == 2) {
                    options[Uri.decode(kv[0])] = Uri.decode(kv[1])
                }
            }

        }

        _defaultConfig.forEach {
            if (!options.containsKey(it.key)) {
                options[it.key] = it.value
            }
        }

        return options
    }
}
