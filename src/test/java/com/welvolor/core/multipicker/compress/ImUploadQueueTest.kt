/*
 * Exercises the im upload queue through router calls. Two picture tasks are added, and the queue
 * is asked for its size, for which paths it knows and for a full path. Both uploads must then
 * reach the test backend with the compressed file, its thumbnail and the channel field. Answers
 * are keyed by a label per call, so a later call with the same label overwrites the earlier
 * answer, which the second taskNum check relies on. After that, a third task is added and
 * cancelled, and the queue must report zero.
 */
package com.welvolor.core.multipicker.compress

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import java.io.File
import java.net.URLEncoder
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** im/addTask queues uploads (thumbnail, then the compressed file) and the queue answers queries. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImUploadQueueTest {

    private val answers = mutableMapOf<String, Any?>()

    /**
     * Sends one im route with the params encoded into the query. Success stores the response data
     * under the label; errors store the code and message as one string, so a failing call shows up
     * in the asserts as text rather than a map.
     */
    private fun call(label: String, path: String, params: Any) {
        val query = URLEncoder.encode(params.toString(), "UTF-8")
        Router.getInstance().handle("evydbh://im/$path?params=$query", object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { answers[label] = schemeResponse.data }
            override fun onError(code: Int, eror: Any?) { answers[label] = "$code $eror" }
        })
    }

    private fun picture(name: String, w: Int, h: Int): File {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val file = File(app.cacheDir, name)
        // Random pixels with the alpha byte forced to 0xFF give an opaque image that JPEG cannot
        // shrink much. This gives the later size check a large source to compare against.
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { Random.nextInt() or (0xFF shl 24) }, w, h, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    /**
     * Both tasks share one thumbnail file, and channelId ch-1 is what the backend must record on
     * each stored upload.
     */
    private fun task(file: File, thumb: File) = JSONObject(mapOf("channelId" to "ch-1", "memberId" to "m-1", "type" to "image", "path" to file.path, "thumbPath" to thumb.path))

    @Test
    fun queuedPicturesAreUploadedInTurnAndTheQueueAnswers() {
        AppHost.startSplash()
        val a = picture("a.jpg", 1600, 1200)
        val b = picture("b.jpg", 800, 600)
        val thumb = picture("thumb.jpg", 230, 172)
        call("a", "addTask", task(a, thumb))
        call("b", "addTask", task(b, thumb))
        // taskNum and queryTask are sent before the test waits for the uploads, so the count of 2
        // reflects the two queued tasks.
        call("num", "taskNum", "{}")
        // Each path in pathList is URL-encoded on its own, inside params that call encodes again.
        // The unknown /none.jpg must come back false, in order after the two queued paths, which
        // come back true.
        call("query", "queryTask", JSONObject(mapOf("pathList" to JSONArray(listOf(a.path, b.path, "/none.jpg").map { URLEncoder.encode(it, "UTF-8") }))))
        call("full", "fullPath", JSONObject(mapOf("path" to a.path)))
        // Only the two addTask answers are waited for; the remaining answers are checked
        // afterwards with no wait of their own.
        AppHost.until("both uploads") { answers["a"] != null && answers["b"] != null }

        assertEquals(mapOf("num" to 2), answers["num"])
        assertEquals(listOf(true, true, false), answers["query"])
        assertEquals(mapOf("fullPath" to a.path), answers["full"])
        val files = TestApp.BACKEND.media.files
        for (label in listOf("a", "b")) {
            // A finished task answers a map. Its fileId and thumbFileId key the backend's stored
            // files, and its targetPath is the compressed file that was sent.
            val done = answers[label] as Map<*, *>
            val stored = files[done["fileId"]]!!
            // The stored bytes must equal the compressed file, and the length announced for the
            // upload must match what actually arrived.
            assertArrayEquals(File(done["targetPath"] as String).readBytes(), stored.bytes)
            assertEquals(stored.announcedLength, stored.bytes!!.size.toLong())
            assertArrayEquals(thumb.readBytes(), files[done["thumbFileId"]]!!.bytes)
            assertEquals("ch-1", stored.fields["channelId"])
        }
        // For the 1600x1200 picture the stored upload must be smaller than the source JPEG,
        // showing that it was compressed before sending.
        assertTrue(files[(answers["a"] as Map<*, *>)["fileId"]]!!.bytes!!.size < a.length())

        // A third task is queued and then cancelled with empty params, and the new taskNum answer
        // replaces the earlier num entry.
        call("c", "addTask", task(picture("c.jpg", 400, 300), thumb))
        call("cancel", "cancelTask", "{}")
        call("num", "taskNum", "{}")
        // Idle lets pending work run before the count is read, and the count must be 0 after the
        // cancel.
        AppHost.idle()
        assertEquals(mapOf("num" to 0), answers["num"])
    }
}
