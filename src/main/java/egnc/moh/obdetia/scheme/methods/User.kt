/*
 * Answers two channel calls with data from the shared AccountManager: the current token string and
 * the current user.
 */
package egnc.moh.obdetia.scheme.methods

import com.blankj.utilcode.util.GsonUtils
import egnc.moh.base.account.AccountManager
import io.flutter.plugin.common.MethodChannel

fun getAppToken(params: Map<String, Any?>, result: MethodChannel.Result) {
    val token = AccountManager.getInstance().getTokenString()
    result.success(token)
}

fun getUserInfo(params: Map<String, Any?>, result: MethodChannel.Result) {
    val user = AccountManager.getInstance().getCurrentUser()
    // Round-tripping through JSON turns the user object into a plain Map, which the Flutter
    // channel codec can send.
    result.success(GsonUtils.fromJson(GsonUtils.toJson(user), Map::class.java))
}
