/*
 * Sets up the eventLog scheme: one PathDispatcher bound to "<protocol>://eventLog" routes the six
 * sub-paths click, detect, response, stay, visit and custom to their handlers.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.PathDispatcher
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.WrapDispatcher

class EventLog: PathDispatcher() {
    /**
     * Both overrides only delegate, so routing and unknown-path handling are PathDispatcher's own.
     */
    override fun handle(request: RouteRequest): Boolean {

        return super.handle(request)
    }

    override fun handleUnknown(path: String, request: RouteRequest): Boolean {

        return super.handleUnknown(path, request)
    }

    companion object {
        fun register() {
            val eventLog = EventLog()
            EVYDScheme.instance.register(Router.protocol?.protocol + "://eventLog", eventLog)
            eventLog.register("click",WrapDispatcher(ClickEvent()))
            eventLog.register("detect",WrapDispatcher(DetectEvent()))
            eventLog.register("response",WrapDispatcher(ResponseEvent()))
            eventLog.register("stay",WrapDispatcher(StayEvent()))
            eventLog.register("visit",WrapDispatcher(VisitEvent()))
            eventLog.register("custom",WrapDispatcher(CustomEvent()))
        }
    }
}
