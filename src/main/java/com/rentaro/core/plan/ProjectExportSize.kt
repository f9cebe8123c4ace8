/*
 * Turns a project's aspect into a width-to-height ratio and sizes it with ExportSize.dims at the
 * quality's long-edge cap; ORIGINAL without a positive width and height falls back to 9:16.
 */
@file:JvmName("ExportSizeKt")

package com.rentaro.core.plan

import com.rentaro.core.model.Aspect
import com.rentaro.core.model.Project

fun Project.exportSize(quality: Int): Pair<Int, Int> {
    val ratio = when (aspect) {
        Aspect.PORTRAIT_9_16 -> 9.0 / 16
        Aspect.LANDSCAPE_16_9 -> 16.0 / 9
        Aspect.SQUARE_1_1 -> 1.0
        Aspect.PORTRAIT_4_5 -> 4.0 / 5
        Aspect.ORIGINAL -> if (width > 0 && height > 0) width.toDouble() / height else 9.0 / 16
    }
    return ExportSize.dims(ratio, ExportSize.longCap(quality))
}
