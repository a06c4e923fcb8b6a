/*
 * Answers a method-channel call with AccountManager's common API header, ignoring the params map.
 */
package egnc.moh.obdetia.scheme.methods

import egnc.moh.base.account.AccountManager
import io.flutter.plugin.common.MethodChannel

fun getCommonHeader(params: Map<String, Any>, result: MethodChannel.Result) {
    result.success(AccountManager.getInstance().getCommonApiHeader())
}
