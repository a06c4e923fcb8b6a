/*
 * Holds the UI state of a sport tracking screen as Compose snapshot state, so assigning any of
 * these properties recomposes the composables that read it.
 */
package egnc.moh.routines.sport.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel

open class TrackViewModel : ViewModel() {

  var initData by mutableStateOf<Boolean>(true)

  var isPaused by mutableStateOf<Boolean>(false)

  var name by mutableStateOf("")

  /**
   * Shows the "--" placeholder until a value is assigned; distanceUnit starts the same way.
   */
  var distance by mutableStateOf("--")

  var distanceUnit by mutableStateOf("--")

  var distanceName by mutableStateOf("Distance")

  /**
   * Each metric has a value, a unit, a label and an enable flag, and every enable flag starts
   * false.
   */
  var distanceEnable by mutableStateOf(false)


  var duration by mutableStateOf("00:00:00")

  var durationName by mutableStateOf("Duration")

  var durationEnable by mutableStateOf(false)

  var speed by mutableStateOf("")

  var speedUnit by mutableStateOf("")

  var speedName by mutableStateOf("Speed")

  var speedEnable by mutableStateOf(false)

  var calories by mutableStateOf("")

  var caloriesUnit by mutableStateOf("")

  var caloriesName by mutableStateOf("Calories")

  var caloriesEnable by mutableStateOf(false)

  var pauseText by mutableStateOf("Pause")
  var endText by mutableStateOf("End")
  var resumeText by mutableStateOf("Resume")

  /**
   * Adding or removing items is observed by Compose because this is a SnapshotStateList, but
   * reassigning the property itself is not.
   */
  var properties: SnapshotStateList<TrackProperty> = ArrayList<TrackProperty>().toMutableStateList()

  /**
   * Null means that no dialog is set.
   */
  var dialog:DialogBean? by mutableStateOf(null)
}
