/*
 * Health data kinds, whose value strings select and filter sync jobs.
 */
package egnc.moh.obdetia.health.update

enum class HealthType(val value: String) {

    Weight("weight"),

    Sleep("sleep"),
}
