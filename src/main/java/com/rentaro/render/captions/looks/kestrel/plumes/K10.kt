/*
 * Declares the KestrelEntry K10 "Ridge Lime". Its small and scale treatments use KF.script in
 * white, and its big treatments use KF.fat. The lime gradient fills the first and third big
 * treatments. The middle one has no gradient and instead takes a rising fill from "#38e6a8" to
 * "#d6ff6c", with sizeMul 1.2 against 0.95 for the outer pair. BlurSpec gets one positional value
 * plus the named exit, so its other parameters keep their defaults.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.kestrel.BandEdge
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
 * Three stops at 0.0, 0.45 and 1.0. The first stop "#d6ff6c" is also where the middle treatment's
 * rising fill ends, and the middle stop "#7cfd8b" matches the accent and the second LookColours
 * colour, so recolour them together.
 */
private val lime = vertical(0.0 to "#d6ff6c", 0.45 to "#7cfd8b", 1.0 to "#20e0b2")

/**
 * The third big treatment matches the first except for stretch = 1.3. "#173a2a" recurs in both flat
 * fills, the band edge and the "edge" LookColours entry, so change it everywhere at once.
 */
val K10: KestrelEntry = KestrelEntry(
    "K10",
    "Ridge Lime",
    Plumage(
        SmallTreatment(KF.script, "#ffffff", 0.0, 1.1),
        SmallTreatment(KF.script, "#ffffff", 0.0, 1.1),
        ScaleTreatment(KF.script, "#ffffff"),
        BigTreatment(
            KF.fat,
            lime,
            flat("#173a2a"),
            0.016,
            0.0,
            sizeMul = 0.95,
        ),
        BigTreatment(
            KF.fat,
            null,
            rising(0.0 to "#38e6a8", 1.0 to "#d6ff6c"),
            0.03,
            0.0,
            sizeMul = 1.2,
        ),
        BigTreatment(
            KF.fat,
            lime,
            flat("#173a2a"),
            0.016,
            0.0,
            sizeMul = 0.95,
            stretch = 1.3,
        ),
        "grow",
        0.28,
        blur = BlurSpec(0.07, exit = 0.0018),
        smallIn = "settle",
        lift = 0.07,
        accent = "#7cfd8b",
        roomyLead = 0.0311,
        roomyBigDy = -0.0109,
        roomyLeadDy = 0.0094,
        roomyTailDy = 0.0063,
        band = BandStyle(
            "#05ae87",
            0.73,
            0.0,
            0.064,
            edge = BandEdge("#173a2a", 0.03),
            wordsDy = 0.0109,
        ),
        flash = "#70fa8d",
    ),
    LookColours(
        "#ffffff",
        "#7cfd8b",
        mapOf(
            "edge" to "#173a2a",
        ),
    ),
)
