/*
 * Marker annotation with source retention, so it is discarded at compile time and cannot be read
 * at runtime.
 */
package egnc.moh.base.web.manager.health

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class ServiceModel
