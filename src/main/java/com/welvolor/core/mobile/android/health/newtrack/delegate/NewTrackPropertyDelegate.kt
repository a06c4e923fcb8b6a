/*
 * Builds the live readout rows of a tracking screen from the exercise detail's display fields and
 * keeps their text current. bindField selects and orders the fields, getPropertyView lays them out
 * in activity.properties, and each bind method stores a callback that writes into its row.
 * onDataChanged caches tracked speed and distance, and update formats calories, distance and speed
 * through those callbacks.
 */
package com.welvolor.core.mobile.android.health.newtrack.delegate

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ExerciseDisplayField
import com.welvolor.core.mobile.android.health.newtrack.IProperty
import com.welvolor.core.mobile.android.health.newtrack.NewTrackActivity
import com.welvolor.core.mobile.android.health.newtrack.NewTrackDoubleProperty
import com.welvolor.core.mobile.android.health.newtrack.TrackProperty
import com.welvolor.core.mobile.android.health.track.OnDataChangedListener
import com.welvolor.core.mobile.android.health.widget.NewTrackTopProperty
import egnc.moh.base.compat.ResourceManager

internal class NewTrackPropertyDelegate(
    val delegate: NewTrackDelegate,
    val mapDelegate: NewTrackMapDelegate,
    val timerDelegate: TimerDelegate
) : OnDataChangedListener {
    val activity: NewTrackActivity
        get() = delegate.activity

    val tag = "SportDelegate"

    /**
     * Serves both as the set of accepted field values and, through indexOf, as the sort order of
     * field names.
     */
    val dataType = listOf("distance", "duration", "speed", "calories")
    /**
     * Rows in the order they were added. An empty list marks the first call, and the last entry is
     * the pair that an even index fills.
     */
    private val propertyViewList = ArrayList<View>()

    fun bindField() {
        val fields = mutableListOf<ExerciseDisplayField>().also {
            delegate.detail?.exerciseDisplayFields?.let { items -> it.addAll(items) }
        }
        // Keeps fields whose lowercased value is in dataType and whose name is set.
        val filterFields = fields.filter { field ->
            dataType.find { item -> item == field.value?.lowercase() }?.isNotEmpty() == true
                    && field.name != null
        }.toMutableList().sortedWith(
            compareBy<ExerciseDisplayField> {
                // Sorts by the position of the lowercased name in dataType. A name outside the
                // list gets -1 and sorts first.
                val aIndex = it.name?.lowercase()?.let { type -> dataType.indexOf(type) } ?: -1
                aIndex
            }
        )

        // The index and the total size decide which row each value lands in.
        filterFields.forEachIndexed { index, field ->
            when (field.value?.lowercase()) {
                "calories" -> bindCalories(field, index, filterFields.size)
                "distance" -> bindDistance(field, index, filterFields.size)
                "speed" -> bindSpeed(field, index, filterFields.size)
                "duration" -> bindDuration(field, index, filterFields.size)
            }
        }

        update()
    }

    /**
     * For size 4, index 0 gets the top view, 1 and 2 the left and right halves of one double row,
     * and 3 (odd and last) a single full-width row. For size 3, indexes 1 and 2 share a double
     * row.
     */
    private fun getPropertyView(index: Int, size: Int): IProperty {
        return when {
            // 初始化
            propertyViewList.isEmpty() -> {
                // The empty check comes first, so the first call after construction or destroy
                // gets the top view whatever its index.
                val topProperty = NewTrackTopProperty(activity).also {
                    activity.properties.addView(it)
                    activity.properties.requestLayout()
                }
                propertyViewList += topProperty
                topProperty
            }
            // 只有一个，添加单个属性窗口
            index % 2 != 0 && index + 1 == size -> {
                val trackProperty = TrackProperty(activity).also {
                    activity.properties.addView(
                        it,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = activity.resources.getDimensionPixelSize(R.dimen.spacingXL)
                        })
                    activity.properties.requestLayout()
                }
                propertyViewList += trackProperty
                trackProperty
            }
            // 多个，奇数序时，添加双属性窗口
            index % 2 != 0 -> {
                val trackDoubleTop = NewTrackDoubleProperty(activity).also {
                    activity.properties.addView(
                        it,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = activity.resources.getDimensionPixelSize(R.dimen.spacingXL)
                        })
                    activity.properties.requestLayout()
                }
                propertyViewList += trackDoubleTop
                // The whole double row is recorded but only its left half is returned. The
                // following even index takes the right half.
                trackDoubleTop.leftTrackDoubleProperty!!
            }

            // 偶数，添加到上一个的双窗口
            else -> {
                // An even index above zero follows an odd one that was not last, so the last row
                // here is a double row.
                val trackProperty = propertyViewList.last() as NewTrackDoubleProperty
                trackProperty.rightTrackDoubleProperty!!
            }
        }
    }

    private fun bindDuration(field: ExerciseDisplayField, index: Int, size: Int) {
        val propertyView = getPropertyView(index, size)
        propertyView.nameText.text = ResourceManager.getString(activity, R.string.health_track_duration)
        // Duration has no unit. The timer writes its text straight into this row, and update never
        // touches it.
        timerDelegate.updateTimeText = {
            propertyView.valueText.text = it
        }
    }

    // 卡路里显示更新
    var updateCalories: ((text: String) -> Unit)? = null

    private fun bindCalories(field: ExerciseDisplayField, index: Int, size: Int) {
        val propertyView = getPropertyView(index, size)
        propertyView.nameText.text = ResourceManager.getString(activity, R.string.health_new_track_calories)
        propertyView.unitText.text = ResourceManager.getString(activity, R.string.health_track_unit_calories)
        updateCalories = {
            propertyView.valueText.text = it
        }
    }

    // 距离显示更新
    var updateDistance: ((text: String) -> Unit)? = null

    private fun bindDistance(field: ExerciseDisplayField, index: Int, size: Int) {
        val propertyView = getPropertyView(index, size)
        propertyView.nameText.text = ResourceManager.getString(activity, R.string.health_new_track_distance)
        propertyView.unitText.text = ResourceManager.getString(activity, R.string.health_track_unit_distance)
        updateDistance = {
            propertyView.valueText.text = it
        }
    }

    // 速度显示更新
    var updateSpeed: ((text: String) -> Unit)? = null

    private fun bindSpeed(field: ExerciseDisplayField, index: Int, size: Int) {
        val propertyView = getPropertyView(index, size)
        propertyView.nameText.text = ResourceManager.getString(activity, R.string.health_track_speed)
        propertyView.unitText.text = ResourceManager.getString(activity, R.string.health_track_unit_speed)
        updateSpeed = {
            propertyView.valueText.text = it
        }
    }

    // 缓存速度
    private var lastSpeed: Double? = null

    // 缓存距离，用于计算
    private var cacheDistance: Double = 0.0
    /**
     * A null speed clears lastSpeed, so update shows "--". A null distance keeps the previous
     * cached value.
     */
    override fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
        lastSpeed = speed
        cacheDistance = distance ?: cacheDistance
        update()
    }

    fun update() {
        // 卡路里
        val calories = delegate.detail?.calories ?: 0.0
        // Tracked meters are added to the distance stored in the detail.
        val distanceMeter = (delegate.detail?.distance ?: 0.0) + cacheDistance

        // 计算 卡路里 / 1000
        if (calories <= 0) {
            updateCalories?.invoke("--")
        } else {
            // Divides by 1000 and rounds half up, so 12345 becomes 12.
            val round = Math.round(calories / 1000).toInt()
            updateCalories?.invoke((if (round.toString().lowercase().contains("nan")) 0 else round).toString())
        }

        // 计算 距离 / 100
        if (distanceMeter < 0 || (distanceMeter == 0.0 && delegate.detail?.distance == null)) {
            // Shows "--" for a negative total, or for a zero total when the detail has no distance
            // of its own.
            updateDistance?.invoke("--")
        } else {
            // Converts meters to kilometers with one decimal: 1234 gives round(12.34) = 12, then
            // 1.2.
            val round = Math.round(distanceMeter / 100) / 10.0
            val result = if (round.toString().lowercase().contains("nan")) 0.0 else round
            // String.format uses the default locale, so the decimal separator may be a comma.
            updateDistance?.invoke(String.format("%.1f", result))
        }

        // 计算 速度
        if ((lastSpeed ?: -1.0) >= 0) {
            // The check above guarantees lastSpeed is not null here. For example, 3.46 becomes
            // round(34.6) = 35, then 3.5.
            val round = Math.round(lastSpeed!! * 10) / 10.0
            val result = if (round.toString().lowercase().contains("nan")) 0.0 else round
            updateSpeed?.invoke(String.format("%.1f", result))
        } else {
            updateSpeed?.invoke("--")
        }
    }

    /**
     * Clearing the list makes the next bindField start with a top view again. Without the
     * callbacks, update writes nothing.
     */
    fun destroy() {
        propertyViewList.clear()
        updateCalories = null
        updateSpeed = null
        updateDistance = null
    }
}
