/*
 * Declares the KestrelEntry K09 "Ridge Telex", where every font slot uses KF.typewriter. The
 * middle big treatment is null. The outer two share the paper gradient and differ only in sizeMul,
 * 1.0 versus 1.05.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.kestrel.BandStyle
import com.rentaro.render.captions.looks.kestrel.BigTreatment
import com.rentaro.render.captions.looks.kestrel.KF
import com.rentaro.render.captions.looks.kestrel.KestrelEntry
import com.rentaro.render.captions.looks.kestrel.Plumage
import com.rentaro.render.captions.looks.kestrel.ScaleTreatment
import com.rentaro.render.captions.looks.kestrel.SmallTreatment
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * INK colours all three small and scale treatments and is also the first LookColours colour.
 */
private const val INK = "#f6ecdf"

/**
 * PAPER_MID is the paper gradient's 0.5 stop, and it also serves as the accent and the second
 * LookColours colour.
 */
private const val PAPER_MID = "#f4ecde"

/**
 * Its 1.0 stop "#e9dece" is repeated as the "deep" LookColours entry, so edit both together.
 */
private val paper = vertical(0.0 to "#fdfcf3", 0.5 to PAPER_MID, 1.0 to "#e9dece")

val K09: KestrelEntry = KestrelEntry(
    "K09",
    "Ridge Telex",
    Plumage(
        SmallTreatment(KF.typewriter, INK, 0.0, 1.0),
        SmallTreatment(KF.typewriter, INK, 0.0, 1.0),
        ScaleTreatment(KF.typewriter, INK),
        BigTreatment(KF.typewriter, paper, null, 0.0, -0.03, sizeMul = 1.0),
        null,
        BigTreatment(KF.typewriter, paper, null, 0.0, -0.03, sizeMul = 1.05),
        "type",
        smallIn = "settle",
        lift = 0.07,
        accent = PAPER_MID,
        roomyLead = 0.0315,
        roomyBigDy = -0.0156,
        roomyLeadDy = 0.0109,
        roomyTailDy = -0.0063,
        band = BandStyle(
            "#3a3023",
            0.79,
            -3.7,
            0.052,
            leadDy = -0.0047,
        ),
        flash = "#d8c8b2",
    ),
    LookColours(
        INK,
        PAPER_MID,
        mapOf(
            "deep" to "#e9dece",
        ),
    ),
)
