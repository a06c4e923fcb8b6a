/*
 * Single-method callback that receives an error message string; each limit listener here
 * implements it.
 */
package egnc.moh.base.web.manager.health

interface ExerciseResultListener {
    fun limitCallback(errorMsg: String)
}
