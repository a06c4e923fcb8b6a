/*
 * Lists three availability states for Health Connect on the device.
 */
package egnc.moh.base.web.manager.health

/**
 * 可用性状态
 */
enum class HealthConnectAvailability {
    INSTALLED,

    NOT_INSTALLED,

    NOT_SUPPORTED
}
