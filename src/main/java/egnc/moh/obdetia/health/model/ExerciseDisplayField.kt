/*
 * Describes one name and value pair to display, parsed from JSON, with sort giving its index; all
 * three may be null.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

data class ExerciseDisplayField(
    /**
     * 字段名称
     */
    @SerializedName("name")
    val name: String?,
    /**
     * 字段值
     */
    @SerializedName("value")
    val value: String?,
    /**
     * 字段index
     */
    @SerializedName("sort")
    val sort: Int?
)
