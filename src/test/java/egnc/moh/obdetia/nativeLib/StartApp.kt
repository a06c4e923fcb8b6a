package egnc.moh.obdetia.nativeLib

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README; not part of the test run): boots App from the manifest with the backend
 * stand-in, launches the manifest's launcher, lets the Dart stand-in make its start handshake, opens the
 * activity the app starts, and prints it with its visible texts; saves the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val splash = AppHost.startSplash()
        println("backend: ${TestApp.BACKEND.baseUrl()}")
        println("launcher: ${splash.javaClass.name} (finishing=${splash.isFinishing})")
        val intent = AppHost.nextStarted()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        AppHost.idle()
        println("resumed: ${activity.javaClass.name} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
        texts(activity.window.decorView).forEach { println("  text: $it") }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/start-screen.png")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
