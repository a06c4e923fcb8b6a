package com.obdetia.glucometer.model

/**
 * One glucose reading; sent to Flutter as JSON `{value, time}`.
 */
class GlucoseItemModel {
    // 血糖值，单位：mmol/L
    var value: Float = 0f

    // 测量时间 yyyy-MM-dd HH:mm
    var time: String = ""

    override fun toString(): String = "GlucoseItemModel(value=$value, time=$time)"
}
