/*
 * Handles the "add_member" bridge call by opening the "/main/add_member" route and answering
 * later, when an Intent arrives on the "Add_member" LiveEventBus channel. handle registers a
 * listener and then navigates, so the answer reaches the caller asynchronously through
 * methodResultCallback, while handle itself returns true at once. The listener reads the member
 * fields from the Intent extras and reports them with code 0. It reports an empty map with code -1
 * when no extras came back.
 */
package egnc.moh.base.web.manager.filter

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.web.manager.CallMethodManager
import java.util.HashMap

class AddMemberFilter : IFilter {
    override fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        activity: Activity?
    ): Boolean {
        if ("add_member" == type) {
            // Registered before navigating so that the observer is already listening when the
            // opened page posts its result.
            registerLiveEventBus(methodResultCallback)
            ARouter.getInstance().build("/main/add_member").navigation()
            return true
        }

        return false

    }

    private fun registerLiveEventBus(methodResultCallback: CallMethodManager.CallMethodResultCallback) {
        LiveEventBus.get("Add_member", Intent::class.java)
            .observeForever(object : Observer<Intent> {
                override fun onChanged(intent: Intent) {
                    EvydLog.d("Add_member_bus_track", "AddMemberFilter_receive")
                    // observeForever has no lifecycle owner, so this self-removal on the first
                    // event is what stops later events from reaching this callback.
                    LiveEventBus.get("Add_member", Intent::class.java).removeObserver(this)
                    intent.extras?.let {
                        if (!it.isEmpty) {
                            val mute = hashMapOf<String, Any?>().apply {
                                this["memberId"] = intent.getStringExtra("memberId")
                                this["status"] = intent.getIntExtra("status", 0)
                                this["idType"] = intent.getStringExtra("idType")
                                this["idNumber"] = intent.getStringExtra("idNumber")
                                this["country"] = intent.getStringExtra("country")
                                // The "birthDate" extra is reported under the key "birthday".
                                // Missing string extras become null, and a missing "status"
                                // becomes 0.
                                this["birthday"] = intent.getStringExtra("birthDate")
                            }

                            methodResultCallback.onCallMethodResult(
                                "add_member",
                                mute,
                                0,
                                "success"
                            )

                            return
                        }
                    }

                    val mute = HashMap<String, Any>()
                    methodResultCallback.onCallMethodResult(
                        "add_member",
                        mute,
                        -1,
                        "failure"
                    )
                }
            })
    }
}
