/*
 * A transient screen for notification clicks. Whenever it resumes or receives a new intent, it
 * finishes itself and hands that intent to BHFirebaseManager's click listeners.
 */
package com.welvolor.push

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welvolor.log.EvydLog

class BHPushActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "BHPushActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 8.0 不支持
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        EvydLog.d(TAG, "onCreate()---PUSH--->......")
    }

    override fun onResume() {
        super.onResume()
        EvydLog.d(TAG, "onResume()---PUSH--->......")
        // finish only schedules destruction, so this activity is still a usable Context for the
        // listener call that follows.
        finish()
        BHFirebaseManager.instance.onClickNotification(this, intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        EvydLog.d(TAG, "onNewIntent()---PUSH--->......")
        // A null new intent leaves the activity open.
        intent?.let {
            finish()
            BHFirebaseManager.instance.onClickNotification(this, it)
        }
    }
}
