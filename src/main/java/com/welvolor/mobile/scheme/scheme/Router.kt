/*
 * Routes URI strings through a tree of dispatchers rooted in one SchemeDispatcher: schemes at the
 * top, then hosts, then paths. register adds HostDispatcher and PathDispatcher nodes as needed,
 * and find walks the tree with SchemeDispatcher.find. handle first runs an optional filter.
 * Non-native requests then go to a Flutter-side handler when one is set, and fall back to the
 * tree. Companion fields hold process-wide hooks and context shared by every caller.
 */
package com.welvolor.mobile.scheme.scheme

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class Router private constructor() : IRouter{

    private val dispatcher : SchemeDispatcher
    init{
        dispatcher = SchemeDispatcher()
    }

    /**
     * 注册url
     */
    override fun register(uri: String, handler: IDispatcher){
        val p = EvydUri(uri)
        // A URI without a scheme is ignored without error.
        if (p.scheme.isEmpty()) return
        val host = p.host
        if (host.isEmpty()){
            // With no host, the handler sits directly under the scheme.
            dispatcher.register(p.scheme,handler)
        }else{
            var newDispatcher : IDispatcher = HostDispatcher()
            val current = find("${p.scheme}://")
            if (current == null){
                dispatcher.register(p.scheme,newDispatcher)
            }else{
                if (current is HostDispatcher){
                    newDispatcher = current
                }else{
                    throw  IllegalStateException(" ${p.scheme}:// has registered,but  $current is not HostDispatcher")
                }
            }
            val path = p.path
            if (path.isEmpty()){
                newDispatcher.register(host,handler)
            }else{
                // The host's node is looked up with a trailing-slash URI. If it is missing, a new
                // PathDispatcher is registered under the host, and the path handler is added to
                // it.
                val currentP = newDispatcher.find(RouteRequest("${p.scheme}://$host/", null))
                val newP :IDispatcher
                if (currentP == null){
                    newP = PathDispatcher()
                    newDispatcher.register(host,newP)
                }else{
                    newP = currentP!!
                }
                newP.register(p.path,handler)
            }
        }
    }

    /**
     * 取消注册
     */
    override fun unRegister(uri: String){
        val p = EvydUri(uri)
        val scheme = p.scheme
        val host = p.host
        val path = p.path
        // Removal happens at the level the URI names: the whole scheme when there is no host, the
        // host under the scheme's node when there is no path, or else the path under the host's
        // node.
        if (scheme.isEmpty()){
            return
        }
        if (host.isEmpty()){
            dispatcher.unRegister(scheme)
        }else{
            if (path.isEmpty()){
                val p = find("$scheme://")
                if (p!=null){
                    p.unRegister(host)
                }
            }else{
                val p = find("$scheme://$host")
                if (p!=null){
                    p.unRegister(path)
                }
            }
        }
    }


    /**
     * 执行路由
     */
    override fun handle(uri: String,result: Result?) :Boolean {
        return handle(RouteRequest(uri,result))
    }

    override fun handle(request: RouteRequest):Boolean {
        // The filter may return a replacement request, or null to drop the request, which makes
        // handle return false.
        val r = if (requestFilter != null) requestFilter?.filter(request) else request
        r?:return false
        // In this branch true is returned before Flutter answers. If Flutter reports failure, the
        // request falls back to the dispatcher tree, and the outcome of that fallback is not
        // returned to the caller.
        if (!r.isNative && flutterScheme != null){
            flutterScheme?.process(r.uri.toString()){
                    success, data ->
                if (success){
                    (r.result as? ISchemeCallback)?.onResult(SchemeResponse(data))
                }else{
                    dispatcher.handle(r)
                }
            }
            return true
        }else{
            return dispatcher.handle(r)
        }
    }

    /**
     * 查询处理handler
     */
    override fun find(uri: String): IDispatcher? {
        // The lookup request carries no result. A URI without a host yields the scheme-level node
        // itself.
        val path = RouteRequest(uri, null)
        return dispatcher.find(path)
    }

    companion object {


        @JvmStatic
        @get:JvmName("instance")
        val instance : Router by lazy {
            Router()
        }
        @JvmStatic fun getInstance() = instance

        @JvmStatic
        val nativeEvent : MutableMap<String,(Map<String,Any>,MethodChannel.Result)->Unit> = mutableMapOf<String,(Map<String,Any>,MethodChannel.Result)->Unit>()
        const val ERROR_NOT_SUPPORT = 1001
        @JvmStatic
        var flutterScheme: IFlutterScheme? = null
        @JvmStatic
        var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
        @JvmStatic
        @get:JvmName("context")
        var context:Context? = null
        @JvmStatic fun getContext() = context
        @JvmStatic
        var flutterEvent:((method: String, arguments: Map<String, Any?>, resultCallback: MethodChannel.Result?)->Unit)? = null
        /**
         * Consulted by handle on every request before routing.
         */
        @JvmStatic
        var requestFilter: IRouteRequestFilter? = null
        @JvmStatic
        @get:JvmName("protocol")
        var protocol: IProtocol? = null
        @JvmStatic fun getProtocol() = protocol
    }
}
