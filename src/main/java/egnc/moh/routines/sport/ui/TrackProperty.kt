/*
 * Named track value with an optional unit; changing value or sort changes equality.
 */
package egnc.moh.routines.sport.ui

data class TrackProperty(
    val name: String,
    var value: String,
    val unit: String?,
    var sort: Int
)
