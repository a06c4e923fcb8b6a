/*
 * Shows a two-button dialog for an unrecognized scan, with the title, subtitle and button labels
 * taken from extras or from fixed defaults. The close button reports "close" and the again button
 * reports "again" through the static dialogFinishListener, which is then cleared. The back key
 * only logs. The status bar setup runs in onCreate before setContentView and again on every
 * onResume.
 */
package egnc.moh.obdetia.scheme.dialogHandler

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import egnc.moh.obdetia.nativeLib.R

class ScanNoResultDialogActivity : AppCompatActivity() {

    private fun configureStatusBarForFullscreenFlutterExperience() {
        window.run {
            // Making the status bar transparent and allowing the app content to
            // expand to the full height of the screen.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setStatusBarColor(Color.argb(0x40, 0, 0, 0))
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * The window and system bar setup is reapplied each time the activity returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        configureStatusBarForFullscreenFlutterExperience()
    }

    private fun log(msg: String) {
        Log.d("ScanNoRDA", msg);

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        configureStatusBarForFullscreenFlutterExperience()
        setContentView(R.layout.activity_scan_no_result_dialog)

        val modalView = findViewById<CardView>(R.id.cv_root)
        val screenWidth = resources.displayMetrics.widthPixels
        var screenHeight = resources.displayMetrics.heightPixels
        log("screenWidth:$screenWidth screenHeight:$screenHeight")
        // The card width is the same 311/375 of the screen width used by NativeDialogActivity, for
        // example 895 px on a screen 1080 px wide.
        val dialogWidth = screenWidth * 311 / 375
        log("dialogWidth:$dialogWidth")
        modalView.layoutParams.width = dialogWidth

        val dataBundle = intent.extras
        // The default applies only when the extra is absent or null. An empty string is shown as
        // it is.
        val titleString = dataBundle?.getString("title")?: "Invalid"
        log("titleString:$titleString")
        findViewById<TextView>(R.id.tv_title).text = titleString
        val dataBundle2 = intent.extras
        val subTitleString = dataBundle2?.getString("subTitle")?: "This QR code is not recognized."
        log("subTitleString:$subTitleString")
        findViewById<TextView>(R.id.tv_sub_title).text = subTitleString

        val dataBundle3 = intent.extras
        val closeText = dataBundle3?.getString("close")?: "close"
        log("closeText:$closeText")
        val btn_close = findViewById<Button>(R.id.tv_button_close)
        btn_close.text = closeText
        // This is the same view as btn_close, looked up again to attach the click listener.
        val ivClose = findViewById<View>(R.id.tv_button_close)
        ivClose.setOnClickListener { closeDialog("close") }

        val dataBundle4 = intent.extras
        val confirmText = dataBundle4?.getString("again")?: "again"
        log("confirmText:$confirmText")
        val btn_confirm = findViewById<Button>(R.id.tv_button_again)
        btn_confirm.text = confirmText
        val ivAgain = findViewById<View>(R.id.tv_button_again)
        ivAgain.setOnClickListener { closeDialog("again") }

    }

    /**
     * The result is reported once, then the listener is cleared so a later tap cannot reply to the
     * same result again.
     */
    private fun closeDialog(event: String) {
        finish()
        dialogFinishListener?.onFinish(hashMapOf("onTap" to event))
        dialogFinishListener = null
    }

    /**
     * Because super is not called, the back key leaves the dialog open and sends no result.
     */
    override fun onBackPressed() {
        log("onBackPressed");
    }

    companion object {
        /**
         * This field is static and set by ShowScanNoHandlerDialogMethod before the activity
         * starts. A new call overwrites any handler still pending.
         */
        var dialogFinishListener: OnDialogFinishListener? = null
    }
}
