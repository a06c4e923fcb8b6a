/*
 * Callback contract with hooks for resume, pause and destroy events.
 */
package egnc.moh.base.web

interface InteractiveLifeCycleListener {
    fun onInteractiveResume()
    fun onInteractivePause()
    fun onInteractiveDestroy()
}
