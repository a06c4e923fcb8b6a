/*
 * Exposes the signed-in account to Flutter through a process-wide singleton. register binds the
 * native events get.app.token and get.user.info on the scheme instance, and each handler answers
 * its MethodChannel result from AccountManager.
 */
package egnc.moh.obdetia.channel

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.EVYDScheme

import egnc.moh.base.account.AccountManager

import io.flutter.plugin.common.MethodChannel

class FlutterChannelManager {

    private object SingletonHolder {
        val holder = FlutterChannelManager()
    }

    companion object {
        val instance: FlutterChannelManager = SingletonHolder.holder
    }

    fun register() {
        EVYDScheme.getInstance().registerNativeEvent("get.app.token") { _, result -> getAppToken(result)  }
        EVYDScheme.getInstance().registerNativeEvent("get.user.info") { _, result -> getUserInfo(result)  }
    }

    fun getAppToken(result:MethodChannel.Result){
        val token = AccountManager.getInstance().getTokenString()
        result.success(token)
    }

    fun getUserInfo(result:MethodChannel.Result){
        val user = AccountManager.getInstance().getCurrentUser()
        // Round-trips the user through JSON so the channel receives a plain map instead of the
        // user object.
        result.success(GsonUtils.fromJson(GsonUtils.toJson(user), Map::class.java))
    }

}
