/*
 * Handles the "saveImageToLib" bridge call by decoding a base64 image from the first JSON object
 * of the args and writing it to the device image library. handle runs requestPermission first. On
 * API 30 and above, permission is granted at once. Below that, WRITE_EXTERNAL_STORAGE is
 * requested. On a grant, save picks one of two paths: saveAPI30 inserts into MediaStore on a
 * background thread and posts its results to the main looper, while saveByDefault calls
 * ImageUtils.save2Album on the calling thread. Replies go through onCallMethodResult, either with
 * code 0 and a "result" flag or with code -1 and an empty map.
 */
package egnc.moh.base.web.manager.filter

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.log.EvydLog

import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.manager.CallMethodManager.CallMethodResultCallback

import kotlin.concurrent.thread

import org.json.JSONArray

class SaveImageToLibFilter : IFilter {

    private val tag = "SaveImageToLibFilter"

    override fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodResultCallback,
        activity: Activity?
    ): Boolean {
        // Returning true claims the call before the permission answer arrives, so the outcome is
        // delivered later through methodResultCallback, not by this return value.
        if ("saveImageToLib" == type) {
            requestPermission { granted ->
                if (granted) {
                    save(args, methodResultCallback)
                } else {
                    sendFail(methodResultCallback)
                }
            }
            return true
        }
        return false
    }

    private fun save(
        args: String?,
        methodResultCallback: CallMethodResultCallback
    ) {
        // Null or empty args fail before any decoding, using the same -1 reply as a denied
        // permission.
        if (args.isNullOrEmpty()) {
            sendFail(methodResultCallback)
            return
        }
        try {
            // API 30 and above write through MediaStore off the main thread; lower versions save
            // synchronously through ImageUtils.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                saveAPI30(args!!, methodResultCallback)
            } else {
                saveByDefault(args!!, methodResultCallback)
            }
        } catch (e: Exception) {
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            sendFail(methodResultCallback)
        }

    }

    /**
     * 安卓30 以上的保存
     */
    private fun saveAPI30(args: String, methodResultCallback: CallMethodResultCallback) {
        val handler = Handler(Looper.getMainLooper())
        // Wraps a block in a main-looper post so the callback and broadcast run on the main
        // thread; the Boolean is the post's return value and is ignored.
        val uiSend: (() -> Unit) -> Boolean = { call -> handler.post { call() } }
        thread {
            try {
                val bitmap = getBitmap(args)
                if (bitmap == null) {
                    uiSend {
                        sendFail(methodResultCallback)
                    }
                    return@thread
                }
                // Inserting empty ContentValues creates a new external image entry and returns its
                // Uri, or null if the provider refuses.
                val uri = EvydEnvironment.getApp().contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ContentValues()
                )
                if (uri == null) {
                    uiSend {
                        sendFail(methodResultCallback)
                    }
                    return@thread
                }
                EvydEnvironment.getApp().contentResolver.openOutputStream(uri)?.use {
                    // Quality 100 is the top JPEG quality; a false from compress is still sent as
                    // a code-0 reply with result false.
                    val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    uiSend {
                        sendResult(success, methodResultCallback)
                        // Asks the media scanner to index the newly written Uri.
                        EvydEnvironment.getApp()
                            .sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    }
                }
            } catch (e: Exception) {
                EvydLog.d2File(tag, ExceptionUtils.convert(e))
                uiSend {
                    sendFail(methodResultCallback)
                }
            }
        }
    }

    private fun getBitmap(args: String): Bitmap? {
        return try {
            // Only the first element of a JSON array is read, as in [{"imgBase64":"..."}]; a
            // non-array string, an empty array or a non-object element throws and ends in null.
            val item = JSONArray(args).getJSONObject(0)
            if (!item.has("imgBase64"))
                null
            else {
                val decode = Base64.decode(item.optString("imgBase64"), Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not a decodable image, so
                // callers see the same null as a missing key.
                BitmapFactory.decodeByteArray(decode, 0, decode.size)
            }
        } catch (e: Exception) {
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            return null
        }
    }

    private fun saveByDefault(args: String, methodResultCallback: CallMethodResultCallback) {
        try {
            val bitmap = getBitmap(args)
            if (bitmap != null) {
                // A non-null return from save2Album counts as success; a null bitmap here gives
                // code 0 with result false, whereas saveAPI30 sends the -1 reply.
                sendResult(
                    ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.JPEG) != null,
                    methodResultCallback
                )
            } else {
                sendResult(false, methodResultCallback)
            }
        } catch (e: Exception) {
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            sendFail(methodResultCallback)
        }
    }

    private fun sendFail(methodResultCallback: CallMethodResultCallback) {
        // Every failure path sends this -1 code with an empty map and the same message, whatever
        // the cause.
        methodResultCallback.onCallMethodResult("saveImageToLib", HashMap<String, Any>(), -1, "permission is denied")
    }

    private fun sendResult(value: Any?, methodResultCallback: CallMethodResultCallback) {
        // Success replies carry a single "result" key holding the outcome.
        val journalEntry: MutableMap<String, Any?> = HashMap()
        journalEntry["result"] = value

        methodResultCallback.onCallMethodResult(
            "saveImageToLib",
            journalEntry,
            0,
            "success"
        )
    }

    private fun requestPermission(callback: ((granted: Boolean)->Unit)) {
        // On API 30 and above the callback runs synchronously with true; below, PermissionUtils
        // answers later through onGranted or onDenied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EvydLog.d2File("SaveImageToLibFilter", ">= Q android 10")
            callback(true)
        } else {
            PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        callback(true)
                    }

                    override fun onDenied() {
                        callback(false)
                    }
                })
                .request()
        }
    }
}
