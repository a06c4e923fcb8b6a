package egnc.moh.base.web.manager.health

import android.os.Build
import androidx.health.connect.client.records.ExerciseSessionRecord
import egnc.moh.base.utils.DateUtils

/**
 * Minimum supported SDK version for Health Connect API
 */
const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.O_MR1
/**
 * Linear scan over all keys. Returns every key mapped to the value, or an empty list if none
 * match.
 */
fun <K, V>Map<K, V>.keysByValue(value: V): List<K> = keys.filter { get (it) == value }
/**
 * Prefixes the name with "GF#", e.g. "Yoga" becomes "GF#Yoga".
 */
fun mapExerciseNameForFit(name: String): String {
        return "GF#$name"
}
/**
 * Returns one entry keyed by the type, valued "HC#" plus the string key. If several string keys
 * share the type, the last one iterated wins. Unknown types fall back to
 * EXERCISE_TYPE_OTHER_WORKOUT -> "HC#workout".
 */
fun mapExerciseNameAndTypeForHealthConnect(type: Int): MutableMap<Int, String> {
    val map = mutableMapOf<Int, String>()
    if (ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP.containsValue(type)){
        ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP.forEach {
            if (it.value == type){
                val value = it.value
                val key = "HC#"+it.key
                map[value] = key
            }
        }
       if (map.isNotEmpty()){
           return map
       }
    }
    map[ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT] = "HC#" + "workout"
    return map
}


/**
 * Maps an exercise type id to the target activity id and its display name.
 */
fun setExerciseTypeAndName(type: Int):MutableMap<Int, String> {
    val map = mutableMapOf<Int, String>()

    // Always yields exactly one entry. Several source ids share a target (8 and 9 both give
    // 10004), and any unlisted id gives 99999.
    when (type) {
        2 -> map[10002] = "Badminton"
        5 -> map[10003] = "Basketball"
        8, 9 -> map[10004] = "Cycling"
        16 -> map[10005] = "Dancing"
        25 -> map[10006] = "Elliptical exercise"
        37 -> map[10008] = "Hiking"
        60 -> map[10015] = "Skating"

        39 -> map[10011] = "Roller blading"
        36 -> map[10012] = "Rope jumping"
        50 -> map[10010] = "Racquet"
        53, 54 -> map[10013] =
            "Rower, light effort"

        57 -> map[10021] = "Treadmill running"
        56 -> map[10025] = "Running"
        28, 29 -> map[10007] = "Football"

        68, 69 -> map[10017] =
            "Stair climbing"

        73, 74 -> map[10018] =
            "Swimming, recreational"

        75, 76 -> map[10020] =
            "Tennis"
        79 -> map[10023] = "Brisk walking"
        31 -> map[10027] = "Frisbee"
        32 -> map[10028] = "Golf"
        83 -> map[10026] = "Yoga"
        else -> map[99999] = "Other Physical Activity"
    }

    return map
}

fun timeStr(time: Long): String {
    return  DateUtils.timeToDataStr(time)
}
