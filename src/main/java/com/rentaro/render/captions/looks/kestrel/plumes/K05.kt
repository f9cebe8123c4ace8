/*
 * Defines the K05 entry: white narrow serif text for the small and scale slots, a blush gradient
 * in the italic serif for the fourth and sixth big slots, and null in the fifth.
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
 * Three stops, light to deep. The 0.45 stop is the accent colour and the 1.00 stop is the "deep"
 * colour.
 */
private val blush = vertical(0.00 to "#f8d2dc", 0.45 to "#e3a2b4", 1.00 to "#bf768a")

val K05 = run {
    // No blur is passed, so Plumage uses its default for it. lift is 0.16, where the other entries
    // here use 0.07, and only this entry sets leadOverlap. The two big treatments differ only in
    // sizeMul: 1.0 against 0.95.
    KestrelEntry(
        code = "K05", name = "Ridge Blush",
        colours = LookColours("#ffffff", "#e3a2b4", mapOf("deep" to "#bf768a")),
        plumage = Plumage(
            SmallTreatment(KF.serifNarrow, "#ffffff", 0.0, 1.15),
            SmallTreatment(KF.serifNarrow, "#ffffff", 0.0, 1.15),
            ScaleTreatment(KF.serifNarrow, "#ffffff"),
            BigTreatment(KF.serifItalic, blush, null, 0.0, 0.0, sizeMul = 1.0),
            null,
            BigTreatment(KF.serifItalic, blush, null, 0.0, 0.0, sizeMul = 0.95),
            "type",
            smallIn = "settle",
            lift = 0.16,
            leadOverlap = 0.6,
            accent = "#e3a2b4",
            roomyLead = 0.0393,
            roomyLeadDy = -0.0094,
            band = BandStyle("#af6071", 0.79, -3.7, 0.0875),
            flash = "#e69cb3",
        ),
    )
}
