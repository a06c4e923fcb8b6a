/*
 * Holds the display state of a live activity track. A loaded activity detail and locally measured
 * speed and distance become formatted strings and an ordered list of TrackProperty rows, and this
 * class also builds the dialogs for leaving, forced ending and automatic finishing. updateByDetail
 * must run first: it stores the detail, loads labels and units, sets which fields are enabled and
 * marks initData. After that, updateDuration and updateDataChange refresh the rows, and each row
 * is keyed by its label name.
 */
package com.welvolor.core.mobile.android.health.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.delegate.TimerDelegate
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.GlobalConfig
import egnc.moh.routines.sport.ui.DialogBean
import egnc.moh.routines.sport.ui.TrackProperty
import egnc.moh.routines.sport.ui.TrackViewModel
import kotlin.math.min

/**
 * View model of an activity track.
 */
class TrackViewModelImpl : TrackViewModel() {
    /**
     * Server-side totals; updateDataChange overwrites its distance and calories in place once it
     * is set.
     */
    var detail: ActivityDetail? by mutableStateOf(null)
    var speedLocal: Double? by mutableStateOf(null)
    var distanceLocal: Double? by mutableStateOf(null)

    /**
     * Sort positions of the rows: duration, then speed, then calories; distance only gets a
     * string, never a row.
     */
    private var durationIndex = 0
    private val speedIndex = 1
    private val caloriesIndex = 2

    /**
     * update duration.
     */
    fun updateDuration(duration: String) {
        this.duration = duration
        // The duration string is stored even when its row is disabled.
        if (durationEnable) {
            addProperty(
                TrackProperty(
                    name = durationName,
                    value = duration,
                    unit = null,
                    sort = durationIndex
                )
            )
        }
    }

    /**
     * add TrackProperty
     */
    private fun addProperty(property: TrackProperty) {
        // Rows are matched by label name, so names must already be loaded by updateByDetail and
        // must differ from each other, or one row would overwrite another.
        val index = properties
            .indexOfFirst { it.name == property.name }
        if (index < 0) {
            // Clamping keeps the insert in range: with one row present, a row with sort 2 goes to
            // index 1 instead of throwing.
            properties.add(min(properties.size, property.sort), property)
        } else {
            properties[index] = property
        }
    }

    /**
     * handle data change
     */
    fun updateDataChange(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
        // Response totals are applied only when a detail exists; a null speed or distance below
        // leaves the previous local value unchanged.
        if (data != null && detail != null) {
            data.distance?.run { detail?.distance = this.toDouble() }
            data.calories?.run { detail?.calories = this.toDouble() }
        }
        speed?.run { speedLocal = speed }
        distance?.run { distanceLocal = this }
        updateProperty()
    }

    /**
     * Only stores the flag.
     */
    fun updateState(isPause: Boolean) {
        isPaused = isPause
    }

    /**
     * update properties
     */
    private fun updateProperty() {
        // Distance is recomputed every time, independent of distanceEnable, because it has no row
        // here.
        updateDistance()
        if (caloriesEnable) {
            addProperty(updateCalories())
        }
        if (speedEnable) {
            addProperty(updateSpeed())
        }
    }

    /**
     * update speed
     */
    private fun updateSpeed(): TrackProperty {
        val speedValue = speedLocal ?: 0.0
        // Null or negative speed shows "--"; for example 3.14 gives round(31.4) = 31, then 3.1,
        // formatted as "3.1" in the default locale.
        if (speedLocal == null || speedValue < 0) {
            speed = "--"
        } else {
            var value = speedValue
            value = Math.round(value * 10) / 10.0
            if (value.toString().lowercase().contains("nan")) {
                value = 0.0
            }
            speed = String.format("%.1f", value)
        }
        return TrackProperty(
            name = speedName,
            value = speed,
            unit = speedUnit,
            sort = speedIndex
        )
    }

    /**
     * update distance
     */
    private fun updateDistance() {
        // "--" appears only when both sources are missing; if one is missing, it counts as 0.
        if (detail?.distance == null && distanceLocal == null) {
            distance = "--"
        } else {
            var value = detail?.distance ?: 0.0
            value += distanceLocal ?: 0.0
            // Sums server and local distance and shows it in thousandths with one decimal: 1234 +
            // 500 = 1734, then round(17.34) = 17, then 1.7.
            value = Math.round(value / 100) / 10.0
            if (value.toString().lowercase().contains("nan")) {
                value = 0.0
            }
            distance = String.format("%.1f", value)
        }
    }

    /**
     * update calories
     */
    private fun updateCalories(): TrackProperty {
        // Calories come only from the detail; there is no local calories value.
        if (detail?.calories == null) {
            calories = "--"
        } else {
            val value = detail?.calories ?: 0.0
            //in kilo calories
            val kcal = Math.round(value / 1000).toInt()
            calories = (if (kcal.toString().lowercase().contains("nan")) 0 else kcal).toString()
        }
        return TrackProperty(
            name = caloriesName,
            value = calories,
            unit = caloriesUnit,
            sort = caloriesIndex
        )
    }

    /**
     * Call order matters here: the labels must be set before any row is added, because rows are
     * matched by their label names.
     */
    internal fun updateByDetail(detail: ActivityDetail, timerDelegate: TimerDelegate) {
        this.detail = detail
        name = detail.name ?: ""
        //init string resource
        val context = GlobalConfig.getAppConfig().getApplication()
        pauseText = ResourceManager.getString(context = context, id = R.string.health_track_pause)
        resumeText = ResourceManager.getString(
            context = context,
            id = R.string.health_track_resume
        )
        endText = ResourceManager.getString(context = context, id = R.string.health_track_end)
        durationName = ResourceManager.getString(
            context = context, id = R.string.health_track_duration
        )
        speedName = ResourceManager.getString(context = context, id = R.string.health_track_speed)
        caloriesName = ResourceManager.getString(
            context = context, id = R.string.health_track_calories
        )
        distanceName = ResourceManager.getString(
            context = context, id = R.string.health_track_distance
        )
        speedUnit = ResourceManager.getString(
            context = context, id = R.string.health_track_unit_speed
        )
        caloriesUnit = ResourceManager.getString(
            context = context, id = R.string.health_track_unit_calories
        )
        distanceUnit = ResourceManager.getString(
            context = context, id = R.string.health_track_unit_distance
        )
        //update enable
        detail.exerciseDisplayFields?.map { it.value?.lowercase() }?.toList()?.run {
            caloriesEnable = contains("calories")
            distanceEnable = contains("distance")
            speedEnable = contains("speed")
            durationEnable = contains("duration")
        }
        //update paused
        updateState(detail.status == ActivityTrackStatus.pause)
        // The duration row goes in first at index 0. Calories (sort 2) is then clamped to index 1,
        // and speed (sort 1) is inserted before it, giving duration, speed, calories.
        updateDuration(timerDelegate.getDuration())
        updateProperty()
        //finish
        initData = true
    }

    /**
     * show leave dialog
     */
    fun showLeaveDialog(
        context: Context, name: String,
        cancelClickListener: () -> Unit, sureClickListener: () -> Unit,
    ) {
        // The track name is inserted into the message template with String.format.
        dialog = DialogBean(
            title = ResourceManager.getString(
                context = context, id = R.string.health_track_leave_title
            ),
            msg = String.format(
                ResourceManager.getString(
                    context = context, id = R.string.health_track_leave_message
                ), name
            ),
            leftBtn = ResourceManager.getString(
                context = context, id = R.string.health_track_leave_cancel
            ),
            rightBtn = ResourceManager.getString(
                context = context, id = R.string.health_track_leave_sure
            ),
            leftOnClickListener = cancelClickListener,
            rightOnClickListener = sureClickListener
        )
    }

    /**
     * show force end dialog
     */
    fun showForceEndDialog(
        context: Context,
        msg: String,
        cancelClickListener: () -> Unit,
        sureClickListener: () -> Unit
    ) {
        // The buttons are reversed compared with the leave dialog: the left button confirms and
        // the right button cancels.
        dialog = DialogBean(
            title = ResourceManager.getString(
                context = context, id = R.string.health_track_force_title
            ),
            msg = msg,
            leftBtn = ResourceManager.getString(
                context = context, id = R.string.health_track_force_sure
            ),
            rightBtn = ResourceManager.getString(
                context = context, id = R.string.health_track_force_cancel
            ),
            leftOnClickListener = sureClickListener,
            rightOnClickListener = cancelClickListener
        )
    }

    /**
     * show auto finish dialog
     */
    fun showAutoFinishDialog(context: Context, sureClickListener: () -> Unit) {
        // Builds a single-button dialog: the left button and its listener are null.
        dialog = DialogBean(
            title = ResourceManager.getString(
                context = context, id = R.string.health_track_auto_end_title
            ),
            msg = ResourceManager.getString(
                context = context, id = R.string.health_track_auto_end_message
            ),
            leftBtn = null,
            rightBtn = ResourceManager.getString(
                context = context, id = R.string.health_track_auto_end_sure
            ),
            leftOnClickListener = null,
            rightOnClickListener = sureClickListener
        )
    }
}
