/*
 * Opens the failed digital-ID page through its ARouter route with the digital_id auth type and
 * checks that the title shown is the bid-failed title. A tap on try-again must post exactly one
 * "Reload" on the LiveEventBus channel "NAM" and leave the page finishing. The observer is
 * registered before the route is followed, so no post from the page can come before it.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The failed digital-ID page tells the authentication page to try again (bus "NAM" = Reload). */
@RunWith(RobolectricTestRunner::class)
class AuthNamFailTest {

    @Test
    fun tryAgainPostsReloadAndCloses() {
        AppHost.startSplash()
        // Clears what the splash started, so the nextStarted below takes the activity the route
        // launches.
        AppHost.forgetStarted()
        val posted = mutableListOf<Any>()
        // observeForever needs no lifecycle owner, and every post is appended in order, so the
        // list equality below also proves there was only one post.
        LiveEventBus.get<Any>("NAM").observeForever { posted += it }
        ARouter.getInstance().build("/main/auth_nam_fail").withString("key_auth_type", "digital_id").navigation()
        val page = Robolectric.buildActivity(AuthNamFailActivity::class.java, nextStarted()).setup().get()
        assertEquals(ResourceManager.getString(page, R.string.bid_failed_title), page.findViewById<TextView>(R.id.tv_title).text.toString())

        page.findViewById<View>(R.id.tv_try_again).performClick()
        // Drains the main looper so the posted event has reached the observer before the list is
        // read.
        AppHost.idle()
        assertEquals(listOf<Any>("Reload"), posted)
        assertTrue(page.isFinishing)
    }
}
