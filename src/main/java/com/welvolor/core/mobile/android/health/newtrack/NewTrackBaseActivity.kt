/*
 * Base class for the track activities. It routes resources and the base context through
 * NewTrackDisplayUtils, and on each pause it cancels the window transition animation.
 */
package com.welvolor.core.mobile.android.health.newtrack

import android.content.Context
import android.content.res.Resources

import androidx.appcompat.app.AppCompatActivity

internal open class NewTrackBaseActivity : AppCompatActivity() {
    override fun getResources(): Resources {
        return NewTrackDisplayUtils.getResources(this, super.getResources())
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null context is passed on unchanged.
        if(newBase != null){
            super.attachBaseContext(NewTrackDisplayUtils.attachBaseContext(newBase))
        }else{
            super.attachBaseContext(newBase)
        }
    }

    override fun onPause() {
        super.onPause()
        // 去除进入退出动画效果
        overridePendingTransition(0,0)
    }

}
