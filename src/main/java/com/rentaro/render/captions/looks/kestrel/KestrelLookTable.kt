/*
 * Builds the table of kestrel looks: the built-in K01 "Ridge Plum" entry followed by the entries
 * in PLUMES, each turned into a CleanLook and also exposed as its plumage, both in maps keyed by
 * code. Each look draws by handing its prebuilt Kestrel to drawKestrel. It lists its shown groups
 * by choosing directions for the input and then telling scenes from them.
 */
package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanLook
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.FontNeed
import com.rentaro.render.captions.looks.contract.LookColours
import com.rentaro.render.captions.looks.contract.LookFrame
import com.rentaro.render.captions.looks.contract.ShownGroup
import com.rentaro.render.captions.looks.kestrel.plumes.PLUMES

/**
 * The kestrel looks: the built-in K01 plumage followed by the plumes in [PLUMES].
 */
private val ridgePlumPlumage: Plumage = Plumage(
    SmallTreatment(KF.sans700i, "#ffffff", 0.0, 1.0),
    SmallTreatment(KF.sans400, "#ffffff", 0.0, 1.0),
    ScaleTreatment(KF.sans400, "#ffffff"),
    BigTreatment(
        KF.sans900i,
        vertical(0.0 to "#c46ae0", 0.53 to "#b00ae2", 1.0 to "#d436e4"),
        null,
        0.0,
        -0.01,
        sizeMul = 1.0,
    ),
    BigTreatment(
        KF.sans700,
        null,
        rising(0.0 to "#5cc24c", 0.45 to "#2f8a3e", 1.0 to "#164f78"),
        0.022,
        0.0,
        sizeMul = 1.35,
    ),
    BigTreatment(
        KF.sans900,
        across(0.0 to "#120a8c", 1.0 to "#5a2bb0"),
        null,
        0.0,
        -0.01,
        sizeMul = 1.0,
    ),
    "drop",
    smallIn = "settle",
    tailSink = true,
    flash = "#b00ae2",
    band = BandStyle("#e000f8", 0.6, -3.2, 0.045),
    accent = "#db0eab",
)

/**
 * K01 comes first; since associate keeps the last pair for a repeated key, a plume reusing the
 * code "K01" would replace it in both maps.
 */
private val ENTRIES: List<KestrelEntry> = listOf(KestrelEntry("K01", "Ridge Plum", ridgePlumPlumage, LookColours("#ffffff", "#b00ae2", mapOf("edge" to "#2f8a3e", "word" to "#120a8c")))) + PLUMES

/** code → look. */
val KESTREL_LOOKS: Map<String, CleanLook> = ENTRIES.associate { e -> e.code to make(e) }

/** code → plumage. */
val KESTREL_PLUMAGES: Map<String, Plumage> = ENTRIES.associate { e -> e.code to e.plumage }

/**
 * The Kestrel and the font needs are built once per entry here, and every draw or groups call on
 * the returned look reuses them.
 */
private fun make(e: KestrelEntry): CleanLook {
    val look = Kestrel(e.code, e.plumage, e.colours)
    val needs = needsOf(facesOf(e.plumage))
    return object : CleanLook {
        override val code = e.code
        override val name = e.name
        override val family = "tamarind"
        override val engine = "kestrel"
        override val colours = e.colours
        override val fonts: List<FontNeed> = needs
        override val usesBehind = true
        override val usesPhotos = true
        override fun draw(input: DrawInput, t: Double): LookFrame = drawKestrel(look, input, t)
        // Directions are worked out again on each call from the input's plan and words; any
        // exception while telling scenes gives an empty list rather than failing the caller.
        override fun groups(input: DrawInput): List<ShownGroup> = try {
            val dirs = directionsFor(input)
            tellScenes(input, dirs).map { ShownGroup(it.span.ids, it.open, it.close) }
        } catch (x: Exception) { emptyList() }
    }
}
