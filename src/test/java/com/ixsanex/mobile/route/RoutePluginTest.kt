/*
 * Drives the route channel end to end under Robolectric, with the calls made through the engine's
 * Dart-side hook and the replies read back from what that hook received. The order of steps
 * matters. The container intent exists only after openFlutterContainer is answered. The page
 * pushes its route only once its activity is built. appState is checked only after every activity
 * has been stopped and one has been started again. Each step is followed by AppHost.idle, so
 * posted work runs before the next assertion.
 */
package com.ixsanex.mobile.route

import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.SplashActivity
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Dart opens a page container on the cached engine, the page reaches Dart, popRoute closes it, app state reaches Dart. */
@RunWith(RobolectricTestRunner::class)
class RoutePluginTest {

    @Test
    fun dartOpensAContainerThatPushesItsRouteAndPopRouteClosesIt() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        AppHost.idle()
        // Taking this intent first leaves the container's intent as the one the later nextStarted
        // call returns.
        AppHost.nextStarted() // the privacy page of a first install
        val dart = flutterEngine!!.dartExecutor.dartStandIn
        var opened: Any? = null
        // The uniqueId u-9 is the same id that popRoute names later, which ties the close to this
        // container.
        val open = mapOf("routeName" to "page/detail", "uniqueId" to "u-9", "arguments" to mapOf("id" to 7), "flag" to 0, "orientation" to 0)
        dart.call("route_plugin", "openFlutterContainer", open, object : MethodChannel.Result {
            override fun success(result: Any?) { opened = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        AppHost.idle()
        assertEquals(true, opened)

        val intent = AppHost.nextStarted()
        assertEquals("page/detail", AppHost.containerRoute(intent))
        // The splash is finished before the page is built. It is still paused and stopped below,
        // so that no activity is left started.
        splash.get().finish()
        val page = Robolectric.buildActivity(BruneiFlutterActivity::class.java, intent).setup()
        AppHost.idle()
        val pushed = dart.received().filter { it.channel == "route_plugin" && it.method == "openFlutterRoute" }
        assertTrue(pushed.toString(), pushed.any { (it.arguments as Map<*, *>)["routeName"] == "page/detail" })
        assertTrue(dart.received().any { it.method == "sendActivityState" })

        // popRoute gets a JSON string rather than a map, and no reply is awaited, so the result is
        // null.
        dart.call("route_plugin", "popRoute", """{"name":"page/detail","uniqueId":"u-9","result":{"ok":true}}""", null)
        AppHost.idle()
        assertTrue(page.get().isFinishing)

        // Every activity stopped: Dart hears the app went to the background (1), and back (0) when one starts.
        page.pause().stop()
        splash.pause().stop()
        AppHost.idle()
        page.start()
        AppHost.idle()
        val states = dart.received().filter { it.method == "appState" }.map { it.arguments }
        // takeLast(2) looks only at the final background and foreground pair, ignoring any
        // appState values sent during startup.
        assertEquals(listOf(1, 0), states.takeLast(2))
    }
}
