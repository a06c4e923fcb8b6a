/*
 * Forms the top level of the routing tree. It keeps its scheme-to-handler entries in an inner
 * PathDispatcher and reads that dispatcher's handlers map directly to route, look up and list. A
 * request whose scheme has no entry goes to handleUnknown. That method reports notImplement to a
 * result that is an ISchemeCallback and returns false.
 */
package com.welvolor.mobile.scheme.scheme

open class SchemeDispatcher : IDispatcher {

    private val handler = PathDispatcher()

    override fun register(scheme: String, handler: IDispatcher) {
        this.handler.register(scheme,handler)
    }

    override fun unRegister(scheme: String) {
        handler.unRegister(scheme)
    }

    override fun handle(request: RouteRequest): Boolean {
        val scheme =  request.uri.scheme
        // If the handlers map is null, every scheme is treated as unknown.
        val schemeHandler = handler.handlers?.get(scheme)
        if(schemeHandler != null) {
            return schemeHandler.handle(request)
        }else {
            return handleUnknown(scheme, request)
        }
    }

    override fun handleUnknown(path: String, request: RouteRequest): Boolean{
        (request.result as? ISchemeCallback)?.onError(SCHEMEErrorCode.notImplement,null)
        return false
    }

    override fun listUris(): Array<String> {
        val list = mutableListOf<String>()
        handler.handlers?.let {
            for (key in it.keys){
                val value = it[key]
                val subs = value?.listUris()
                if (subs != null){
                    subs.forEach {
                        list.add("$key://$it")
                    }
                }
            }
        }
        return list.toTypedArray()
    }

    override fun find(request: RouteRequest): IDispatcher? {
        val scheme = request.uri.scheme
        val host = request.uri.host
        if (scheme.isEmpty()){
            return null
        }else {
            val current = handler.handlers?.get(scheme)
            // Without a host, the scheme node itself is returned, which is how Router gets the
            // HostDispatcher. Otherwise that node resolves the rest.
            if (host.isEmpty()){
                return current
            }else {
                return current?.find(request)
            }
        }
    }
}
