/*
 * Refreshes the running session's stored name when RunningSportManager reports Running or Update.
 * It reads the session id saved under the background location service's id key and fetches that
 * activity's detail from HealthProvider. Only if the server still reports the session as moving
 * and ongoing does it rewrite the stored name and id and broadcast the service's update-language
 * action. A null detail, an empty id or any other status sends nothing.
 */
package egnc.moh.obdetia.health

import android.content.Intent

import com.blankj.utilcode.util.SPUtils

import egnc.moh.obdetia.health.model.ActivityTrackStatus
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.nativeLib.App

object BNOTMSport {
    @JvmStatic
    fun updateByLanguage() {
        if (RunningSportManager.instance.status == SportStatus.Update ||
            RunningSportManager.instance.status == SportStatus.Running
        ) {
            val sportId =
                SPUtils.getInstance().getString(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ID)!!
            if (sportId.isNotEmpty()) {
                HealthProvider.instance.getActivityDetail(sportId) {
                    if (it?.movementStatus == true && it.status == ActivityTrackStatus.ongoing) {
                        SPUtils.getInstance()
                            .put(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_NAME, it.name)
                        SPUtils.getInstance()
                            .put(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ID, sportId)
                        App.app.sendBroadcast(Intent(RunningSportBackgroundLocationService.LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION).also {
                            // Restricting the intent to this app's package keeps the broadcast
                            // from reaching receivers in other apps.
                            it.setPackage(App.app.packageName)
                        })
                    }
                }
            }
        }
    }
}
