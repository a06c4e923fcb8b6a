/*
 * Holds the string keys for channel methods as compile-time constants in a companion object.
 */
package egnc.moh.obdetia.channel

class ChannelMethods {
    companion object {
        /**
         * 获取 App token
         */
        const val getAppToken = "get.app.token"

        /**
         * 获取用户信息
         */
        const val getUserInfo = "get.user.info"
    }
}
