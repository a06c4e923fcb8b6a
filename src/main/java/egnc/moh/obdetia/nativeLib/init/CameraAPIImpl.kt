/*
 * Uploads a file as a multipart form POST to a path under the environment base URL, adds any extra
 * string fields, and sends it through the shared ApiClient, which reports back to the caller's
 * callback.
 */
package egnc.moh.obdetia.nativeLib.init

import com.welvolor.core.camera.CameraAPI
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.net.ApiClient
import java.io.File
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Camera模块提供给外部调用服务API
 */
class CameraAPIImpl : CameraAPI {
    override fun upload(
        businessUrl: String,
        file: File,
        otherParams: Map<String, String>,
        callback: Callback
    ) {
        val requestBuilder = Request.Builder()
        // The path is joined to the base URL with one slash, so businessUrl is expected without a
        // leading slash.
        requestBuilder.url(EvydEnvironment.getBaseUrl() + "/" + businessUrl)
        val requestBody1 = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", file.name,
                file.asRequestBody("image/*".toMediaType())
            )
        // Each extra entry becomes its own plain form field after the file part; an empty map
        // sends the file alone.
        otherParams.forEach { (t, u) ->
            requestBody1.addFormDataPart(t, u)
        }
        val requestBody = requestBody1.build()

        requestBuilder.post(requestBody)
        ApiClient.getInstance().request(requestBuilder.build(), callback)
    }

}
