/*
 * Callback that receives a success flag and a possibly null activity data response.
 */
package egnc.moh.obdetia.health

import egnc.moh.obdetia.health.model.ActivityDataReponse

interface IRunSportListener {
    fun reportData(success: Boolean, response: ActivityDataReponse?)
}
