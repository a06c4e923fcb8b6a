package io.flutter.embedding.android

import com.ixsanex.mobile.route.getFlutterEngine
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.base.utils.ExceptionUtils

object FixWhiteScreenFlutter {


    fun onAttach(activity: FlutterActivity){
        val engine = getFlutterEngine()
        EvydLog.d2File(message = "FixWhiteScreenFlutter, engine:$engine")
        EvydLog.d2File(message = "FixWhiteScreenFlutter, activity.delegate:${activity.delegate}")
        // Nothing happens when the delegate or its flutterView is null.
        activity.delegate?.let {
            EvydLog.d2File(
                message = "FixWhiteScreenFlutter, flutterView:${it.flutterView}"
            )
            it.flutterView?.run {
                // Any exception is logged and dropped, so onAttach does not throw from this block.
                try {
                    EvydLog.d2File(message = "FixWhiteScreenFlutter, flutterView.isAttachedToFlutterEngine:${isAttachedToFlutterEngine}")
                    if (!isAttachedToFlutterEngine) {
                        // Prefer the activity's own engine. The shared engine from
                        // getFlutterEngine() is only the fallback, and if both are null the view
                        // stays detached.
                        if (activity.flutterEngine != null) {
                            attachToFlutterEngine(activity.flutterEngine!!)
                        } else {
                            if (engine != null) {
                                EvydLog.d2File(message = "FixWhiteScreenFlutter,line 23 engine:$engine")
                                attachToFlutterEngine(engine)
                            }
                        }
                    }
                    EvydLog.d2File(message = "FixWhiteScreenFlutter, flutterView.isAttachedToWindow:${isAttachedToWindow}")
                    // A view still not on a window is handled by routing to the home page through
                    // the "<protocol>://ui/home" scheme.
                    if(!isAttachedToWindow){
                        EVYDScheme.getInstance()
                            .process(EVYDScheme.getInstance().protocol + "://ui/home", null)
                    }
                } catch (e: Exception) {
                    EvydLog.e2File("FixWhiteScreenFlutter", ExceptionUtils.convert(e))
                }
            }
        }
    }
}
