package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.itemdecoration.StickyRecyclerHeadersDecoration
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.view.QuickSideBarView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The picker lists the server's countries (cached at start) under letter headers; a tap returns the country. */
@RunWith(RobolectricTestRunner::class)
class CountryPickerTest {

    @Test
    fun thePickerListsTheServersCountriesAndReturnsTheTappedOne() {
        val app = ApplicationProvider.getApplicationContext<App>()
        TestApp.BACKEND.addCountry("Maldives", "MV", "960")
        // Maldives is appended at index 3 and moved to index 2, so the server sends Brunei,
        // Malaysia, Maldives, Singapore, the order the header check below expects.
        TestApp.BACKEND.countries.add(2, TestApp.BACKEND.countries.removeAt(3))
        startSplash()
        val cache = File(app.filesDir, "countries.json")
        // Polls up to 100 times, 50 ms apart (about five seconds), draining the main looper each
        // time, because the cache appears only after the splash's start work has run.
        repeat(100) { if (!cache.exists()) { Thread.sleep(50); idle() } }
        assertTrue("Maldives" in cache.readText())

        ARouter.getInstance().build("/main/country_code").withString("code", "BN").navigation(app)
        val picker = Robolectric.buildActivity(CountryCodeActivity::class.java, nextStarted()).setup().visible().get()
        val list = picker.findViewById<RecyclerView>(R.id.rv_country_code)
        list.measure(0, 0)
        // Laid out by hand at 480 by 1600 px, so all four rows are bound;
        // findViewHolderForAdapterPosition returns null for a row that isn't.
        list.layout(0, 0, 480, 1600)
        val names = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(4, names.size)
        // A row has a header when its decorated bounds start above its own top. Maldives shares M
        // with Malaysia, so it alone has none: true, true, false, true.
        val headerTops = names.map { Rect().also { r -> list.getDecoratedBoundsWithMargins(it, r) }.top < it.top }
        assertEquals(listOf(true, true, false, true), headerTops) // Brunei | Malaysia, Maldives | Singapore

        val bar = picker.findViewById<QuickSideBarView>(R.id.quickSideBarView)
        bar.layout(0, 0, 40, 540)
        // With the bar laid out 540 px tall, the touch lands 18 dp below its middle (270 px). The
        // inline comment places that on the third of the three letters, S.
        val letterS = bar.height / 2f + 18 * picker.resources.displayMetrics.density // third of three letters
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, letterS, 0))
        // A touch on the side bar sets the letter that the sticky header decoration highlights.
        assertEquals("S", (list.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration).highLightLetter)

        // Row 2 is Maldives, the country moved into that place above.
        names[2].performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val chosen = shadowOf(picker).resultIntent.getParcelableExtra<CountryCodeModel>("country_code_result")!!
        // The result's code equals the short name "MV".
        assertEquals(listOf("Maldives", "MV", "960", "MV"), listOf(chosen.displayName, chosen.shortName, chosen.regionCode, chosen.code))
    }
}
