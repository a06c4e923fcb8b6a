package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What a user does on the login screens, for the login tests. */
object LoginDriver {

    fun <T> poll(get: () -> T?): T {
        repeat(100) {
            get()?.let { return it }
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("nothing came")
    }

    /** The next started activity of this class (skipping any other started before it). */
    fun started(activity: Class<*>): android.content.Intent =
        generateSequence { nextStarted() }.first { it.component?.className == activity.name }

    /** Opens /main/login for a Brunei number and logs in with the code the server sent it. */
    fun codeLogin(mobile: String): LoginActivity {
        ARouter.getInstance().build("/main/login")
            .withParcelable("country_code_result", CountryCodeModel("Brunei", null, "673", "bn"))
            .withString("phone_key", mobile).navigation(ApplicationProvider.getApplicationContext<App>())
        val login = Robolectric.buildActivity(LoginActivity::class.java, nextStarted()).setup().get()
        login.findViewById<EditText>(R.id.et_verify_code).setText(poll { TestApp.BACKEND.login.lastCode("673", mobile) })
        login.findViewById<View>(R.id.btn_login).performClick()
        return login
    }

    /** On an identity form (register entry and its kin): picks the type at row, types the number, takes 1 Jan 1990. */
    fun enterIdentity(page: Activity, row: Int, number: String) {
        page.findViewById<View>(R.id.type_et_type_select).performClick()
        val types = page.findViewById<RecyclerView>(R.id.rv_pop)
        types.measure(0, 0)
        types.layout(0, 0, 400, 800)
        types.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        page.findViewById<EditText>(R.id.et_item_content).setText(number)
        page.findViewById<View>(R.id.v_id_date).findViewById<View>(R.id.et_item_content).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        page.findViewById<View>(R.id.btn_next).performClick()
    }

    /** Types into the password field (an EditText inside view). */
    fun typePassword(view: View, password: String) {
        findEditText(view)!!.setText(password)
    }

    /**
     * After a login the app offers biometric login when the device has a sensor: the user skips the offer.
     * Returns the start that follows (home).
     */
    fun skipBiometricOffer(): android.content.Intent {
        val inspectIntent = started(InspectBiometricAuthActivity::class.java)
        val inspect = Robolectric.buildActivity(InspectBiometricAuthActivity::class.java, inspectIntent).setup().get()
        val next = nextStarted()
        if (next.component?.className != BiometricRecognizeAuthenticationActivity::class.java.name) return next
        val offer = Robolectric.buildActivity(BiometricRecognizeAuthenticationActivity::class.java, next).setup().get()
        val skip = ResourceManager.getString(offer, R.string.skip)
        (findText(offer.window.decorView, skip)!!.parent as View).performClick()
        idle()
        val answer = shadowOf(offer)
        shadowOf(inspect).receiveResult(next, answer.resultCode, answer.resultIntent)
        idle()
        return nextStarted()
    }

    /** Taps the single button of a SimpleDialog once it is shown under tag in fragments. */
    fun tapDialog(fragments: FragmentManager, tag: String) {
        val dialog = poll { fragments.findFragmentByTag(tag) as? SimpleDialog }
        val view = dialog.requireView()
        listOf(R.id.tv_left_opt, R.id.tv_top_opt).map { view.findViewById<View>(it) }.first { it.visibility == View.VISIBLE }.performClick()
        idle()
    }

    private fun findText(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }
}
