/*
 * Collects constant method-name strings for channel calls: get, post and put requests, the
 * environment base URL lookup and an upload.
 */
package egnc.moh.base.channel

class ChannelMethods {
    companion object {
        /**
         * 获取网络请求对象
         */
        const val apiGet = "api.get"
        const val apiPost = "api.post"
        const val apiPut = "api.put"

        /**
         * 获取网络请求的基础url地址
         */
        const val envBaseUrl = "env.baseUrl"

        const val uploadS3 = "api.uploadS3"
    }
}
