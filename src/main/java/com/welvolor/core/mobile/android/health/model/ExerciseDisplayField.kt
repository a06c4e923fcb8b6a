/*
 * Pairs a name with a text value and an integer sort key, all three of them nullable.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

data class ExerciseDisplayField(
    @SerializedName("name")
    val name: String?,
    @SerializedName("value")
    val value: String?,
    @SerializedName("sort")
    val sort: Int?
)
