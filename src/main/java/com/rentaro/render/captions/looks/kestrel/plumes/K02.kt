/*
 * Defines the K02 entry: white narrow serif text fills the small and scale slots, the fourth and
 * sixth BigTreatment slots share the gold gradient in the didone face, and the fifth slot is left
 * null.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.kestrel.BandStyle
import com.rentaro.render.captions.looks.kestrel.BigTreatment
import com.rentaro.render.captions.looks.kestrel.BlurSpec
import com.rentaro.render.captions.looks.kestrel.KF
import com.rentaro.render.captions.looks.kestrel.KestrelEntry
import com.rentaro.render.captions.looks.kestrel.Plumage
import com.rentaro.render.captions.looks.kestrel.ScaleTreatment
import com.rentaro.render.captions.looks.kestrel.SmallTreatment
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * Four stops from pale to dark. The 0.40 stop is the accent colour and the 1.00 stop is the "deep"
 * colour in LookColours, so edit them together.
 */
private val gold = vertical(
    0.00 to "#fae9b4", 0.40 to "#ecc776",
    0.72 to "#dba84c", 1.00 to "#bf8a34",
)

val K02 = run {
    // The two big treatments are currently identical, including sizeMul 1.1. The blur sets only
    // travel and exit, so the other BlurSpec fields take their defaults.
    KestrelEntry(
        code = "K02", name = "Ridge Gilt",
        colours = LookColours("#ffffff", "#ecc776", mapOf("deep" to "#bf8a34")),
        plumage = Plumage(
            SmallTreatment(KF.serifNarrow, "#ffffff", 0.0, 1.15),
            SmallTreatment(KF.serifNarrow, "#ffffff", 0.0, 1.15),
            ScaleTreatment(KF.serifNarrow, "#ffffff"),
            BigTreatment(KF.didone, gold, null, 0.0, 0.0, sizeMul = 1.1),
            null,
            BigTreatment(KF.didone, gold, null, 0.0, 0.0, sizeMul = 1.1),
            "drop",
            bigInOwn = "rise",
            blur = BlurSpec(travel = 0.1, exit = 0.002),
            smallIn = "settle",
            lift = 0.07,
            accent = "#ecc776",
            roomyLead = 0.0315,
            band = BandStyle("#c7872e", 0.82, -3.9, 0.072, wordsDy = 0.0063),
            flash = "#dfae52",
        ),
    )
}
