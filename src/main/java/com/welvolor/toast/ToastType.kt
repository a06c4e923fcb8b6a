/*
 * Declares three severity levels, each with a numeric level and a label.
 */
package com.welvolor.toast

enum class ToastType(val level: Int, val desc: String) {
    INFO(0, "info"),
    WARNING(1, "warning"),
    ERROR(2, "error")
}
