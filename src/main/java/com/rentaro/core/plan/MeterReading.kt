/*
 * Snapshot that Meter.reading builds: seconds left, limit, percentages, tone and label.
 */
package com.rentaro.core.plan

data class MeterReading(
    val left: Int,
    val limit: Int,
    val pctUsed: Float,
    val pctLeft: Float,
    val tone: MeterTone,
    val label: String,
)
