/*
 * Callback contract for reporting the outcome of a permission request, with separate granted and
 * denied callbacks.
 */
package egnc.moh.base.web.manager.health

interface PermissionAvailabilityListener {

    fun onPermissionGranted(granted: Boolean)
    fun onPermissionDenied(denied: Boolean)

}
