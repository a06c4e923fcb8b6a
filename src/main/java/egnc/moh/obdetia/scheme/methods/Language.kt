/*
 * Replies to a method-channel call with the language field of MultiLanguageUtils' current setting;
 * the map is unused.
 */
package egnc.moh.obdetia.scheme.methods

import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.MultiLanguageUtils
import io.flutter.plugin.common.MethodChannel

fun getLanguage(map: Map<String, Any>, result: MethodChannel.Result) {
    result.success(
        MultiLanguageUtils.getCurrentLanguage(EvydEnvironment.getApp()).language
    )
}
