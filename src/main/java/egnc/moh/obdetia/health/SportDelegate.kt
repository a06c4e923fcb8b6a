/*
 * Shows up to three exercise fields (calories, distance, speed) in the activity's name/value text
 * views and keeps their values current. bindField filters the fields and orders them by sort key.
 * Each bind method then sets the label and stores a closure that writes into the matching value
 * view. update() adds the activity detail totals to RunningSportManager's live totals, formats the
 * results and pushes them through those closures. destroy drops the activity, the samples and the
 * closures, so later update calls change no views.
 */
package egnc.moh.obdetia.health

import android.view.View
import android.widget.TextView
import com.welvolor.log.EvydLog
import com.google.android.gms.maps.model.LatLng
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.health.model.ExerciseDisplayField
import egnc.moh.obdetia.nativeLib.HealthFitSample
import egnc.moh.obdetia.nativeLib.R
import java.util.Locale

//通用数据处理，s显示对应字段
class SportDelegate {
    /**
     * Set by bindField; update reads activityDetail from it, treating a null activity as zero
     * totals.
     */
    var activity: FitNavigationActivity? = null
    /**
     * Lowercase field names bindField accepts; any other name is dropped.
     */
    val dataType = listOf("calories","distance","speed")
    /**
     * Sample batches scanned by getLastLocation and cleared by destroy.
     */
    val data = ArrayList<HealthFitSample>()
    /**
     * Each callback stays null until its field is bound; update skips null callbacks, so unbound
     * fields are never written.
     */
    var updateCalories: ((String) -> Unit)? = null
    var updateSpeed: ((String) -> Unit)? = null
    var updateDistance : ((String) -> Unit)? = null
    /**
     * Total 3 shows both rows, 2 only the double row, and 1 only the single row. Any other count,
     * such as 0 or 4 when a name repeats, leaves both rows hidden.
     */
    private fun configViewVisible(activity: FitNavigationActivity, childCount: Int){
        activity.views.doubleItem.visibility = View.GONE
        activity.views.singleItem.visibility = View.GONE
        when (childCount) {
            3 -> {
                activity.views.singleItem.visibility = View.VISIBLE
                activity.views.doubleItem.visibility = View.VISIBLE
            }
            2 -> {
                activity.views.doubleItem.visibility = View.VISIBLE
            }
            1 -> {
                activity.views.singleItem.visibility = View.VISIBLE
            }
        }
    }
    /**
     * With total > 1, index 0 and 1 use the double row and anything else uses the single row. For
     * total 3, index 2 lands in the single row. For total 1, index 0 also uses the single row.
     */
    private fun getTextViewValue(activity: FitNavigationActivity, index: Int, total: Int): TextView {
        return when {
            index == 0 && total > 1 -> activity.views.item1Value
            index == 1 && total > 1 -> activity.views.item2Value
            else -> activity.views.item1ValueBySingle
        }
    }
    private fun getTextViewName(activity: FitNavigationActivity, index: Int, total: Int): TextView {
        return when {
            index == 0 && total > 1 -> activity.views.item1Name
            index == 1 && total > 1 -> activity.views.item2Name
            else -> activity.views.item1NameBySingle
        }
    }
    /**
     * Rerunning configViewVisible on every bind is harmless because it depends only on total. If a
     * name repeats, the later binding overwrites the earlier callback.
     */
    private fun bindCalories(activity: FitNavigationActivity, index: Int, total: Int) {
        if (index >= 3) {
            return
        }
        configViewVisible(activity, total)
        val nameTextView = getTextViewName(activity, index, total)
        nameTextView.text = ResourceManager.getString(activity,R.string.calories_burned)
        // The closure captures index and total and resolves the text view each time it is called.
        updateCalories = { value ->
            getTextViewValue(activity, index, total).text = value
        }
    }
    private fun bindDistance(activity: FitNavigationActivity, index: Int, total: Int) {
        if (index >= 3) {
            return
        }
        configViewVisible(activity, total)
        val nameTextView = getTextViewName(activity, index, total)
        val name = ResourceManager.getString(activity, R.string.distance)
        nameTextView.text = name
        updateDistance = { value ->
            getTextViewValue(activity, index, total).text = value
        }
    }
    private fun bindSpeed(activity: FitNavigationActivity, index: Int, total: Int) {
        if (index >= 3) {
            return
        }
        configViewVisible(activity, total)
        val nameTextView = getTextViewName(activity, index, total)
        val name = ResourceManager.getString(activity, R.string.speed)
        nameTextView.text = name
        updateSpeed = { value ->
            getTextViewValue(activity, index, total).text = value
        }
    }

    fun bindField(exerciseDisplayField: List<ExerciseDisplayField>?, activity: FitNavigationActivity) {
        this.activity = activity
        // A null field list is treated as empty, leaving no callback bound.
        val fields = exerciseDisplayField?.toMutableList()?: mutableListOf()
        val sportDisplayField = mutableListOf<ExerciseDisplayField>()
        fields.forEach {
            // Matching is case-insensitive, so "Calories" is accepted.
            if (dataType.any { type -> type == it.name?.lowercase() } && it.name != null) {
                sportDisplayField.add(it)
            }
        }
        // A null sort counts as 0. sortBy is stable, so ties keep their input order.
        sportDisplayField.sortBy { it.sort ?: 0 }

        sportDisplayField.forEachIndexed { index, element ->
            val filed = element.name!!.lowercase(Locale.getDefault())
            when (filed) {
                "calories" -> {
                    bindCalories(activity, index, sportDisplayField.size)
                }

                "distance" -> {
                    bindDistance(activity, index, sportDisplayField.size)
                }

                "speed" -> {
                    bindSpeed(activity, index, sportDisplayField.size)
                }
            }
        }
        // Fills the value views right away instead of waiting for the next tick.
        update()

    }

    /**
     * Walks batches from last to first and checks only each batch's final polyline. It returns
     * that polyline's last point for the first batch whose polyline has points, or null.
     */
    fun getLastLocation(): LatLng? {
        if (data.isEmpty()){
            return null
        }
        data.asReversed().forEach {
            if (it.samples.isNotEmpty()){
                val polyline = it.samples.last()
                if (polyline.path.isNotEmpty()){
                    return polyline.path.last().latLng
                }
            }
        }
        return null

    }

    fun update() {
        val allCalories = (activity?.activityDetail?.calories?:0.0) + RunningSportManager.getInstance().calories
        val allDistance =
            (activity?.activityDetail?.distance?:0.0) + RunningSportManager.getInstance().distance // m
        // A zero or negative total shows "-". NaN fails this test, and Math.round(NaN) is 0, so
        // NaN ends up as "0 kcal".
        if (allCalories <= 0) {
            updateCalories?.invoke("-")
        } else {
            // Divides by 1000 and rounds, e.g. 152400 → 152.4 → 152 kcal.
            var calories = Math.round(allCalories / 1000).toInt()
            if (calories.toString().lowercase().contains("nan")) {
                calories = 0
            }
            updateCalories?.invoke("$calories kcal")
        }

        EvydLog.d2File("SportDelegate", " calories = $allCalories")
        EvydLog.d2File("SportDelegate", " distance = $allDistance" )
        EvydLog.d2File("SportDelegate", " speed = ${RunningSportManager.getInstance().speed}")

        // NaN distances fall through to the formatting branch
        if (!(allDistance < 0)) {
            // "-" appears only when there is no detail distance at all; a detail distance of 0.0
            // shows "0.0 km".
            if (allDistance == 0.0 && activity?.activityDetail?.distance == null) {
                updateDistance?.invoke("-")
            } else {
                // Converts metres to km with one decimal: 12345 / 100 = 123.45, rounded to 123,
                // then / 10.0 = 12.3.
                val maybeNaN = Math.round(allDistance / 100) / 10.0
                val maybeStr = maybeNaN.toString()
                val distance = if (maybeStr.lowercase().contains("nan")){
                    0.0
                } else {
                    maybeNaN
                }
                // String.format uses the default locale, so the decimal separator can differ from
                // ".".
                val distanceStr = String.format("%.1f km", distance)
                EvydLog.d2File("SportDelegate", " distance  result= $distanceStr")
                updateDistance?.invoke(distanceStr)
            }
        } else {
            updateDistance?.invoke("-")
        }

        // Only the live speed is used; zero, negative or NaN shows "_". Example: 8.46 × 10 = 84.6,
        // rounded to 85, gives 8.5 km/h.
        if (RunningSportManager.getInstance().speed > 0) {
            val speed = RunningSportManager.getInstance().speed
            val maybeNaN = Math.round(speed * 10) / 10.0
            val maybeStr = maybeNaN.toString()
            val speedVal = if (maybeStr.lowercase().contains("nan")){
                0.0
            } else {
                maybeNaN
            }
            updateSpeed?.invoke(String.format("%.1f km/h", speedVal))
        } else {
            updateSpeed?.invoke("_")
        }

    }

    /**
     * Nulling the activity and callbacks drops the captured views, and update after this only
     * logs.
     */
    fun destroy(){
        activity = null
        data.clear()
        updateCalories = null
        updateSpeed = null
        updateDistance = null
    }
}
