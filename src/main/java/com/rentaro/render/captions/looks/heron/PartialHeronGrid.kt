/*
 * Holds an optional override for each HeronGrid field, where null means no override; over merges
 * these onto a base grid field by field to produce a complete HeronGrid.
 */
package com.rentaro.render.captions.looks.heron

/**
 * Every field defaults to null, so PartialHeronGrid() with no arguments leaves a base grid
 * unchanged when passed to over.
 */
data class PartialHeronGrid(
    val topSmallBase: Double? = null,
    val topBigDrop: Double? = null,
    val frontPreBase: Double? = null,
    val frontBigDropLessCap: Double? = null,
    val postGap: Double? = null,
    val shift16x9: Double? = null,
    val noPreDrop: Double? = null,
    val noPreOff: Double? = null,
    val centreY: Double? = null,
    val left: Double? = null,
    val right: Double? = null,
    val roomyFrontDy: Double? = null,
    val roomyNoPreDy: Double? = null,
    val roomyTopDy: Double? = null,
    val roomyTopSmallDy: Double? = null,
) {
    /**
     * Only null falls through to the base. For example, PartialHeronGrid(left = 0.0).over(base)
     * still replaces base.left with 0.0 and copies the other fourteen fields from base.
     */
    fun over(base: HeronGrid): HeronGrid = HeronGrid(
        topSmallBase = topSmallBase ?: base.topSmallBase,
        topBigDrop = topBigDrop ?: base.topBigDrop,
        frontPreBase = frontPreBase ?: base.frontPreBase,
        frontBigDropLessCap = frontBigDropLessCap ?: base.frontBigDropLessCap,
        postGap = postGap ?: base.postGap,
        shift16x9 = shift16x9 ?: base.shift16x9,
        noPreDrop = noPreDrop ?: base.noPreDrop,
        noPreOff = noPreOff ?: base.noPreOff,
        centreY = centreY ?: base.centreY,
        left = left ?: base.left,
        right = right ?: base.right,
        roomyFrontDy = roomyFrontDy ?: base.roomyFrontDy,
        roomyNoPreDy = roomyNoPreDy ?: base.roomyNoPreDy,
        roomyTopDy = roomyTopDy ?: base.roomyTopDy,
        roomyTopSmallDy = roomyTopSmallDy ?: base.roomyTopSmallDy,
    )
}
