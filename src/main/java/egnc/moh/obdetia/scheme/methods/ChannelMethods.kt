/*
 * Method-name constants for channel calls: app token, user info, common header.
 */
package egnc.moh.obdetia.scheme.methods

class ChannelMethods {

    companion object {

        const val getAppToken = "get.app.token"

        const val getUserInfo = "get.user.info"

        const val apiCommonHeader = "api.commonHeader"

    }
}
