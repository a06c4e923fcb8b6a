/*
 * Top-level mutable settings, reached from Java through the HealthKt class.
 */
@file:JvmName("HealthKt")

package egnc.moh.obdetia.scheme

var gloablLoopInterval = 60

var trackReportInterval = 60

var androidTrackGPSAccuracy = 0
