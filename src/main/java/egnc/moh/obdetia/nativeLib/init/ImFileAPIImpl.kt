/*
 * Implements IM file upload in two requests: getUploadToken posts JSON describing the files to a
 * path under the base URL, and upload PUTs a file's raw bytes to a full URL. Both send through the
 * shared ApiClient and report to the given Callback.
 */
package egnc.moh.obdetia.nativeLib.init

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.multipicker.compress.FileInfo
import com.welvolor.core.multipicker.upload.ImFileAPI
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.net.ApiClient
import java.io.File
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 图片文件API实现
 */
class ImFileAPIImpl : ImFileAPI {
    override fun upload(
        businessUrl: String,
        file: File,
        type: String,
        callback: Callback
    ) {
        val requestBuilder = Request.Builder()
        // Unlike getUploadToken, businessUrl is used here as a complete URL and is not joined to
        // the base URL.
        requestBuilder.url(businessUrl)
        // type sets both the Content-Type header and the body's media type, so it must parse as a
        // media type or toMediaType throws.
        requestBuilder.header("Content-Type", type)
        requestBuilder.put(file.asRequestBody(type.toMediaType()))

        ApiClient.getInstance().request(requestBuilder.build(), callback)
    }

    override fun getUploadToken(
        businessUrl: String,
        channelId: String,
        memberId: String,
        files: List<FileInfo>,
        callback: Callback
    ) {
        val requestBuilder = Request.Builder()
        requestBuilder.url(EvydEnvironment.getBaseUrl() + "/" + businessUrl)

        val fileInfoList = mutableListOf<Any>()
        // Each FileInfo becomes a map, so Gson writes it as a JSON object, e.g.
        // {"fileName":"a.jpg","length":1024,"fileType":"image/jpeg"}.
        files.forEach {
            fileInfoList.add(
                mapOf(
                    "fileName" to it.fileName,
                    "length" to it.length,
                    "fileType" to it.fileType
                )
            )
        }

        val requestBody = mapOf(
            "channelId" to channelId,
            "memberId" to memberId,
            "files" to fileInfoList
        )

        requestBuilder.post(GsonUtils.toJson(requestBody).toRequestBody("application/json; charset=utf-8".toMediaType()))
        ApiClient.getInstance().request(requestBuilder.build(), callback)
    }
}
