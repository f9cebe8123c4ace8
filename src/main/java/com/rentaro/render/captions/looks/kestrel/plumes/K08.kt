/*
 * Declares one top-level KestrelEntry, K08 "Ridge Brick", built from a Plumage and a LookColours.
 * The private brick gradient and side BigSide feed both the first and third big treatments, so
 * those two stay identical. The middle big treatment swaps in a flat fill and uses sizeMul 1.25.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.kestrel.BandStyle
import com.rentaro.render.captions.looks.kestrel.BigSide
import com.rentaro.render.captions.looks.kestrel.BigTreatment
import com.rentaro.render.captions.looks.kestrel.BlurSpec
import com.rentaro.render.captions.looks.kestrel.KF
import com.rentaro.render.captions.looks.kestrel.KestrelEntry
import com.rentaro.render.captions.looks.kestrel.Plumage
import com.rentaro.render.captions.looks.kestrel.ScaleTreatment
import com.rentaro.render.captions.looks.kestrel.SettleBlur
import com.rentaro.render.captions.looks.kestrel.SmallTreatment
import com.rentaro.render.captions.looks.kestrel.flat
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * Three stops at 0.0, 0.5 and 1.0. The middle stop "#e63c36" is also the Plumage accent and the
 * second LookColours colour, so keep them in step when recolouring.
 */
private val brick = vertical(0.0 to "#f86a5e", 0.5 to "#e63c36", 1.0 to "#c42424")
/**
 * Its colour "#7f1212" is repeated as the "side" entry in LookColours, so change both together.
 */
private val side = BigSide("#7f1212", 0.06, 70.0)

/**
 * Every big treatment uses KF.chunky with tiltDeg -5.0, while the small and scale treatments share
 * KF.sans600 in white.
 */
val K08: KestrelEntry = KestrelEntry(
    "K08",
    "Ridge Brick",
    Plumage(
        SmallTreatment(KF.sans600, "#ffffff", 0.0, 1.0),
        SmallTreatment(KF.sans600, "#ffffff", 0.0, 1.0),
        ScaleTreatment(KF.sans600, "#ffffff"),
        BigTreatment(KF.chunky, brick, null, 0.0, -0.02, side, sizeMul = 0.95, tiltDeg = -5.0),
        BigTreatment(KF.chunky, null, flat("#e8433c"), 0.022, 0.0, sizeMul = 1.25, tiltDeg = -5.0),
        BigTreatment(KF.chunky, brick, null, 0.0, -0.02, side, sizeMul = 0.95, tiltDeg = -5.0),
        "slam",
        1.45,
        blur = BlurSpec(0.15, 0.14, SettleBlur(0.005, 0.2), 0.002, 1.2, 0.1),
        smallIn = "settle",
        lift = 0.07,
        accent = "#e63c36",
        wordUpper = true,
        roomyLead = 0.0291,
        roomyBigDy = -0.0141,
        roomyLeadDy = 0.0078,
        band = BandStyle(
            "#8c1418",
            0.73,
            -9.7,
            0.05,
            dy = -0.0047,
            wordsDy = -0.0094,
            from = 1.6,
        ),
        flash = "#e43635",
    ),
    LookColours(
        "#ffffff",
        "#e63c36",
        mapOf(
            "side" to "#7f1212",
        ),
    ),
)
