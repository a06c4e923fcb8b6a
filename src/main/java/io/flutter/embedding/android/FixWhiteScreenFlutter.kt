/*
 * Repairs a FlutterActivity whose FlutterView is left detached. onAttach reattaches the view to an
 * engine, and if the view is still not on a window it sends the app to its home page through the
 * scheme handler. The object lives in the Flutter embedding package, which lets it read the
 * activity's package-private delegate. Each step is logged to file, and exceptions thrown during
 * the repair are caught and logged instead of reaching the caller.
 */
package io.flutter.embedding.android

import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.base.utils.ExceptionUtils

object FixWhiteScreenFlutter {


    fun onAttach(activity: FlutterActivity){
        // The shared engine is read once, so the same instance is logged and then used as the
        // fallback.
        val engine = flutterEngine
        EvydLog.d2File(content = "FixWhiteScreenFlutter, engine:$engine")
        EvydLog.d2File(content = "FixWhiteScreenFlutter, activity.delegate:${activity.delegate}")
        // If either the delegate or its flutterView is null, nothing is reattached and no
        // navigation happens.
        activity.delegate?.let {
            EvydLog.d2File(
                content = "FixWhiteScreenFlutter, flutterView:${it.flutterView}"
            )
            it.flutterView?.run {
                try {
                    EvydLog.d2File(content = "FixWhiteScreenFlutter, flutterView.isAttachedToFlutterEngine:${isAttachedToFlutterEngine}")
                    if (!isAttachedToFlutterEngine) {
                        // Prefer the activity's own engine. The shared engine from
                        // flutterEngine is only the fallback, and if both are null the view
                        // stays detached.
                        if (activity.flutterEngine != null) {
                            attachToFlutterEngine(activity.flutterEngine!!)
                        } else {
                            if (engine != null) {
                                EvydLog.d2File(content = "FixWhiteScreenFlutter,line 23 engine:$engine")
                                attachToFlutterEngine(engine)
                            }
                        }
                    }
                    EvydLog.d2File(content = "FixWhiteScreenFlutter, flutterView.isAttachedToWindow:${isAttachedToWindow}")
                    // This is checked after any reattach. A view that is not on a window triggers
                    // navigation to a URI built from the current protocol plus "://ui/home".
                    if(!isAttachedToWindow){
                        EVYDScheme.getInstance()
                            .process(EVYDScheme.getInstance().getProtocol() + "://ui/home", null)
                    }
                } catch (e: Exception) {
                    EvydLog.e2File("FixWhiteScreenFlutter", ExceptionUtils.convert(e))
                }
            }
        }
    }
}
