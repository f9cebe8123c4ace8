/*
 * Defines the K04 entry. The fourth and sixth big slots pair the ember gradient with a flat fill
 * and differ only in face: italic 900 sans in one, upright 900 sans in the other. The fifth uses
 * the 700 sans with a rising gradient at sizeMul 1.35. wordUpper is set here, as in K07.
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
import com.rentaro.render.captions.looks.kestrel.flat
import com.rentaro.render.captions.looks.kestrel.rising
import com.rentaro.render.captions.looks.kestrel.vertical

/**
 * Three stops, with the 0.45 stop reused as the accent colour.
 */
private val ember = vertical(0.00 to "#ffb54a", 0.45 to "#fd6a4c", 1.00 to "#ee2f68")

val K04 = run {
    // The flat "#c8344f" in the fourth and sixth treatments matches the "edge" entry of
    // LookColours, so change them together. The fifth slot's rising stops run ember in reverse.
    // They end on ember's 0.45 and 0.00 colours but start at "#f0306a" rather than ember's
    // "#ee2f68". roomyBigDy is negative while roomyLeadDy is positive.
    KestrelEntry(
        code = "K04", name = "Ridge Ember",
        colours = LookColours("#ffffff", "#fd6a4c", mapOf("edge" to "#c8344f")),
        plumage = Plumage(
            SmallTreatment(KF.sans700i, "#ffffff", 0.0, 1.0),
            SmallTreatment(KF.plain, "#ffffff", 0.0, 1.0),
            ScaleTreatment(KF.plain, "#ffffff"),
            BigTreatment(KF.sans900i, ember, flat("#c8344f"), 0.012, -0.01, sizeMul = 1.0),
            BigTreatment(KF.sans700, null, rising(0.00 to "#f0306a", 0.50 to "#fd6a4c", 1.00 to "#ffb54a"),
                0.022, 0.0, sizeMul = 1.35),
            BigTreatment(KF.sans900, ember, flat("#c8344f"), 0.012, -0.01, sizeMul = 1.0),
            "slideR",
            blur = BlurSpec(exit = 0.002),
            smallIn = "settle",
            lift = 0.07,
            accent = "#fd6a4c",
            wordUpper = true,
            roomyLead = 0.0299,
            roomyBigDy = -0.0109,
            roomyLeadDy = 0.0047,
            band = BandStyle("#e64a59", 0.76, -3.6, 0.056, leadDy = 0.0109),
            flash = "#fe763c",
        ),
    )
}
