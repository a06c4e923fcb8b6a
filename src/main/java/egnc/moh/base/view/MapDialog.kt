package egnc.moh.base.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri

/**
 * Offers the map apps on the device that can show the way to a target place.
 */
class MapDialog(private val activity: Activity) {

    private var mIntent: Intent? = null
    private var mApps: List<ResolveInfo> = emptyList()

    /**
     * Prepares a "geo:" intent for the target and finds the apps that handle it. Returns false when
     * there is none. The current position and params are not needed by the intent.
     */
    fun handleMapData(
        name: String?, targetLat: Double, targetLng: Double,
        currentLat: Double, currentLng: Double, params: Map<String, Any?>?
    ): Boolean {
        val label = Uri.encode(name ?: "")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$targetLat,$targetLng?q=$targetLat,$targetLng($label)"))
        mApps = activity.packageManager.queryIntentActivities(intent, 0)
        mIntent = intent
        return mApps.isNotEmpty()
    }

    fun show() {
        val intent = mIntent ?: return
        val pm = activity.packageManager
        val names = mApps.map { it.loadLabel(pm).toString() }.toTypedArray()
        AlertDialog.Builder(activity)
            .setItems(names) { dialog, which ->
                dialog.dismiss()
                val info = mApps[which].activityInfo
                activity.startActivity(Intent(intent).setClassName(info.packageName, info.name))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
