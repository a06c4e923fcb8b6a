/*
 * Builds RouteFlutterFragment instances, or a given subclass, bound to the cached engine
 * "flutter_default_engine". This is the same id RouteFlutterFragment looks up in onAttach. Fluent
 * setters store the route values, and createArgs writes them into the fragment arguments under the
 * keys the delegate reads.
 */
package com.ixsanex.mobile.route.android

import android.os.Bundle
import io.flutter.embedding.android.FlutterFragment
import java.io.Serializable

class RouteFlutterFragmentBuilder : FlutterFragment.CachedEngineFragmentBuilder {

    private var replyId: String? = null
    private var routeName: String? = null
    private var flag: Int = 0
    private var arguments: Map<String, Any>? = null

    constructor() : super(RouteFlutterFragment::class.java, "flutter_default_engine")

    constructor(subclass: Class<out RouteFlutterFragment>) : super(
        subclass, "flutter_default_engine"
    )

    fun replyId(replyId: String?): RouteFlutterFragmentBuilder {
        this.replyId = replyId
        return this
    }


    fun route(routeName: String?): RouteFlutterFragmentBuilder {
        this.routeName = routeName
        return this;
    }

    fun arguments(arguments: Map<String, Any>?): RouteFlutterFragmentBuilder {
        this.arguments = arguments
        return this;
    }

    fun flag(flag: Int): RouteFlutterFragmentBuilder {
        this.flag = flag
        return this;

    }

    override fun createArgs(): Bundle {
        val args = super.createArgs()
        // The flag is always written; reply id, route name and arguments only when set, so the
        // delegate reads null for missing ones, and orientation, never written here, defaults to
        // 0.
        args.putInt("_flag", flag)

        if (replyId != null) {
            args.putString("_extra_reply_id", replyId)
        }

        if (routeName != null) {
            args.putString("_routeName", routeName)
        }

        if (arguments != null) {
            // A Map that is not Serializable is stored as null.
            args.putSerializable("_arguments", arguments as? Serializable)
        }

        return args
    }
}
