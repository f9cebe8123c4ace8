/*
 * Defines the K03 entry. The small and scale slots use white text, with the first small slot in
 * the italic 700 sans. The fourth and sixth big slots use a teal gradient on the wide heavy face.
 * The fifth uses its own rising gradient on the wide bold face at a larger sizeMul.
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
import com.rentaro.render.captions.looks.kestrel.rising
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * Runs light to dark over four stops. The 0.38 stop is the accent colour and the 1.00 stop is the
 * "deep" colour in LookColours, so a change here should be mirrored there.
 */
private val teal = vertical(
    0.00 to "#8cf2e2", 0.38 to "#2cd1bc",
    0.70 to "#13b3a6", 1.00 to "#0b8890",
)

/**
 * The sixth BigTreatment equals the fourth except for stretch = 1.1.
 */
val K03 = run {
    // The fifth treatment passes null as its second argument and fills through the third instead:
    // a rising gradient that runs dark to light, opposite to teal's direction. It is scaled to
    // 1.3, against 0.95 for the other two. Among these entries, only this one passes bigFrom, and
    // its blur is the only one that sets travelFor, band and bandFor.
    KestrelEntry(
        code = "K03", name = "Ridge Lagoon",
        colours = LookColours("#ffffff", "#2cd1bc", mapOf("deep" to "#0b8890")),
        plumage = Plumage(
            SmallTreatment(KF.sans700i, "#ffffff", 0.0, 1.0),
            SmallTreatment(KF.plain, "#ffffff", 0.0, 1.0),
            ScaleTreatment(KF.plain, "#ffffff"),
            BigTreatment(KF.wideHeavy, teal, null, 0.0, -0.02, sizeMul = 0.95),
            BigTreatment(KF.wideBold, null, rising(0.00 to "#2aa89e", 0.50 to "#5fd6c6", 1.00 to "#9af0e2"),
                0.024, 0.0, sizeMul = 1.3),
            BigTreatment(KF.wideHeavy, teal, null, 0.0, -0.02, sizeMul = 0.95, stretch = 1.1),
            "zoom",
            bigFrom = 1.4,
            blur = BlurSpec(
                travel = 2.0,
                travelFor = 0.2,
                exit = 0.0025,
                band = 0.4,
                bandFor = 0.09,
            ),
            smallIn = "settle",
            lift = 0.07,
            accent = "#2cd1bc",
            roomyLead = 0.0307,
            roomyLeadDy = -0.0109,
            band = BandStyle("#13a797", 0.81, -3.6, 0.069),
            flash = "#17c3b0",
        ),
    )
}
