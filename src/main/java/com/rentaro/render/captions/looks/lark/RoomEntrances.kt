/*
 * Builds fixed lookup tables from the room keys "L01" to "L10" to caption entrance recipes.
 * ROOM_IN gives every room an Entrances set of seven slots (stack, light, bowed, close, line,
 * lead, centred). CHEST_IN gives a few rooms a smaller chest set, and BLUR gives most rooms their
 * entrance motion blur. Many rooms share one Entrance instance, or use a data-class copy of a
 * shared one that keeps every field not overridden. Top-level properties initialize in declaration
 * order, so each table must stay below every non-const entry it references.
 */
package com.rentaro.render.captions.looks.lark

/**
 * Lark entrance choreography per room, plus the per-room entrance motion blur.
 */

private const val BIG_WAIT = 0.013
/**
 * These constants feed parameters regardless of their names. leftDelay (0.45) is the amp of L01's
 * left whip and the from of L10's grows, so changing it moves both.
 */
private const val leftDelay = 0.45
private const val shortDelay = 0.05
private const val tinyDelay = 0.02
/**
 * growDuration (0.16) is the dur of both growA–growD and fallA–fallD.
 */
private const val growDuration = 0.16
private const val upGlideDelay = 0.1
/**
 * spinDuration (0.15) sets both dist and dur of spinA–spinC and also the dur of l10A–l10D.
 */
private const val spinDuration = 0.15
/**
 * glideScale (0.3) is the from of fallA–fallD and the dur of l06E–l06G.
 */
private const val glideScale = 0.3
private const val fallDuration = 0.24
/**
 * fallScale (0.2) is reused in three roles: the from of fallE–fallG and spinA–spinC, the dur of
 * glideA–glideC and of every edge entrance, and the amp of the chest whips.
 */
private const val fallScale = 0.2
/**
 * edgeDistance (0.065) is used only as the delay of edgeA–edgeD. chestEdge sets no delay.
 */
private const val edgeDistance = 0.065

// ── Shared entrances ───────────────────────────────────────────────────────────
private val WHIP_RIGHT = Entrance("whip", "right", delay = BIG_WAIT)
/**
 * GLIDE_LINE is shared by L01_IN and by the line slot of the L01 and L02 chest sets.
 */
private val GLIDE_LINE = Entrance("glide", "right", dist = 2.5, em = true, dur = 0.42)
private val FALL_LEAD  = Entrance("glide", "up", dist = 1.8, em = true, dur = 0.34)

/**
 * L02 maps to this same instance, so L01 and L02 always share one recipe. The whip copies keep
 * delay 0.013 from WHIP_RIGHT and override only dir and amp; for example, the second is a left
 * whip with amp 0.45.
 */
private val L01_IN = Entrances(
    WHIP_RIGHT,
    WHIP_RIGHT.copy(dir = "left", amp = leftDelay),
    WHIP_RIGHT.copy(amp = 0.8),
    WHIP_RIGHT.copy(dir = "up", amp = 0.5),
    GLIDE_LINE,
    FALL_LEAD,
    Entrance("plain"),
)

private const val lightFade = 0.28
/**
 * L09_LIGHT fills the last three positional entries of L09 and the line and centred chest slots of
 * L09. lightFade (0.28) is also the dur of l06A and l06C.
 */
private val L09_LIGHT = Entrance("glide", "right", dist = 0.5, dur = lightFade)

// ── L03 — glide entrances ──────────────────────────────────────────────────────
private val l03Glide  = Entrance("glide", "right", dist = shortDelay, dur = 0.08, delay = BIG_WAIT)
/**
 * The three up-glides hold equal fields. L03 passes them by name to line, lead and centred, while
 * stack, bowed and close all reuse WHIP_RIGHT.
 */
private val l03GlideUpA = Entrance("glide", "up", dist = tinyDelay, dur = 0.12)
private val l03GlideUpB = Entrance("glide", "up", dist = tinyDelay, dur = 0.12)
private val l03GlideUpC = Entrance("glide", "up", dist = tinyDelay, dur = 0.12)

// ── L04 — grow entrances ───────────────────────────────────────────────────────
private const val growScale = 2.0
/**
 * growA–growD add delay BIG_WAIT, while growE–growG have no delay and run 0.17 instead of 0.16.
 */
private val growA = Entrance("grow", from = growScale, dur = growDuration, delay = BIG_WAIT)
private val growB = Entrance("grow", from = growScale, dur = growDuration, delay = BIG_WAIT)
private val growC = Entrance("grow", from = growScale, dur = growDuration, delay = BIG_WAIT)
private val growD = Entrance("grow", from = growScale, dur = growDuration, delay = BIG_WAIT)
private val growE = Entrance("grow", from = growScale, dur = 0.17)
private val growF = Entrance("grow", from = growScale, dur = 0.17)
private val growG = Entrance("grow", from = growScale, dur = 0.17)

// ── L05 — fade entrances ───────────────────────────────────────────────────────
private const val fadeScale = 0.0
private val fadeA = Entrance("fade", from = fadeScale, dur = shortDelay, delay = BIG_WAIT)
/**
 * L05 passes fadeA, fadeC, fadeB in that order. Because fadeB and fadeC hold identical fields, the
 * order does not change the recipe. The same holds for fallB/fallC in L07 and l10B/l10C in L10.
 */
private val fadeB = Entrance("fade", from = fadeScale, dur = shortDelay, delay = BIG_WAIT)
private val fadeC = Entrance("fade", from = fadeScale, dur = shortDelay, delay = BIG_WAIT)
private val fadeD = Entrance("fade", from = fadeScale, dur = shortDelay, delay = BIG_WAIT)
private val fadeE = Entrance("fade", from = fadeScale, dur = shortDelay)
private val fadeF = Entrance("fade", from = fadeScale, dur = shortDelay)
private val fadeG = Entrance("fade", from = fadeScale, dur = shortDelay)

// ── L06 — glide entrances ──────────────────────────────────────────────────────
private val l06A = Entrance("glide", "right", dist = 0.135, dur = lightFade, delay = BIG_WAIT)
/**
 * L06 and L08 name no light slot, so that slot takes whatever default Entrances declares. l06D is
 * L06's only up-glide, with dist 0.1 and dur 0.15.
 */
private val l06C = Entrance("glide", "right", dist = 0.135, dur = lightFade, delay = BIG_WAIT)
private val l06D = Entrance("glide", "up", dist = upGlideDelay, dur = spinDuration, delay = BIG_WAIT)
private val l06E = Entrance("glide", "right", dist = 0.047, dur = glideScale)
private val l06F = Entrance("glide", "right", dist = 0.047, dur = glideScale)
private val l06G = Entrance("glide", "right", dist = 0.047, dur = glideScale)

// ── L07 — fall entrances ───────────────────────────────────────────────────────
private val fallA = Entrance("fall", dist = fallDuration, dur = growDuration, delay = BIG_WAIT, from = glideScale, turn = -10.0)
private val fallB = Entrance("fall", dist = fallDuration, dur = growDuration, delay = BIG_WAIT, from = glideScale, turn = -10.0)
private val fallC = Entrance("fall", dist = fallDuration, dur = growDuration, delay = BIG_WAIT, from = glideScale, turn = -10.0)
private val fallD = Entrance("fall", dist = fallDuration, dur = growDuration, delay = BIG_WAIT, from = glideScale, turn = -10.0)
/**
 * fallE–fallG start from 0.2 with dist 0.1 and no delay. By contrast, fallA–fallD start from 0.3
 * with dist 0.24, delay 0.013 and turn -10.0.
 */
private val fallE = Entrance("fall", dist = upGlideDelay, from = fallScale, dur = 0.165)
private val fallF = Entrance("fall", dist = upGlideDelay, from = fallScale, dur = 0.165)
private val fallG = Entrance("fall", dist = upGlideDelay, from = fallScale, dur = 0.165)

// ── L08 — spin and glide entrances ─────────────────────────────────────────────
private val spinA = Entrance("spin", dist = spinDuration, dur = spinDuration, delay = BIG_WAIT, from = fallScale, turn = -35.0)
/**
 * spinA–spinC fill stack, bowed and close of L08 by name, and glideA–glideC fill line, lead and
 * centred.
 */
private val spinB = Entrance("spin", dist = spinDuration, dur = spinDuration, delay = BIG_WAIT, from = fallScale, turn = -35.0)
private val spinC = Entrance("spin", dist = spinDuration, dur = spinDuration, delay = BIG_WAIT, from = fallScale, turn = -35.0)
private val glideA = Entrance("glide", "right", dist = 0.06, dur = fallScale, delay = 0.03, from = fadeScale)
private val glideB = Entrance("glide", "right", dist = 0.06, dur = fallScale, delay = 0.03, from = fadeScale)
private val glideC = Entrance("glide", "right", dist = 0.06, dur = fallScale, delay = 0.03, from = fadeScale)

// ── L09 — edge entrances ───────────────────────────────────────────────────────
private val edgeA = Entrance("edge", "left", dur = fallScale, delay = edgeDistance)
private val edgeB = Entrance("edge", "left", dur = fallScale, delay = edgeDistance)
private val edgeC = Entrance("edge", "right", dur = fallScale, delay = edgeDistance)
private val edgeD = Entrance("edge", "right", dur = fallScale, delay = edgeDistance)

// ── L10 — grow and plain entrances ─────────────────────────────────────────────
private val l10A = Entrance("grow", from = leftDelay, dur = spinDuration, delay = BIG_WAIT)
/**
 * l10A–l10D grow from 0.45 over 0.15. plainA–plainC carry only the kind, leaving every other field
 * to the Entrance defaults.
 */
private val l10B = Entrance("grow", from = leftDelay, dur = spinDuration, delay = BIG_WAIT)
private val l10C = Entrance("grow", from = leftDelay, dur = spinDuration, delay = BIG_WAIT)
private val l10D = Entrance("grow", from = leftDelay, dur = spinDuration, delay = BIG_WAIT)
private val plainA = Entrance("plain")
private val plainB = Entrance("plain")
private val plainC = Entrance("plain")

/** Per-room entrance recipe. */
internal val ROOM_IN: Map<String, Entrances> = mapOf(
    "L01" to L01_IN,
    "L02" to L01_IN,
    "L03" to Entrances(
        stack = WHIP_RIGHT,
        light = l03Glide, bowed = WHIP_RIGHT, close = WHIP_RIGHT,
        line = l03GlideUpA, lead = l03GlideUpB, centred = l03GlideUpC,
    ),
    "L04" to Entrances(growA, growB, growC, growD, growE, growF, growG),
    "L05" to Entrances(fadeA, fadeC, fadeB, fadeD, fadeE, fadeF, fadeG),
    "L06" to Entrances(stack = l06A, bowed = l06C, close = l06D, line = l06E, lead = l06F, centred = l06G),
    "L07" to Entrances(fallA, fallC, fallB, fallD, fallE, fallF, fallG),
    "L08" to Entrances(stack = spinA, bowed = spinB, close = spinC, line = glideA, lead = glideB, centred = glideC),
    "L09" to Entrances(edgeA, edgeB, edgeC, edgeD, L09_LIGHT, L09_LIGHT, L09_LIGHT),
    "L10" to Entrances(l10A, l10C, l10B, l10D, plainA, plainB, plainC),
)

// ── Chest entrances ────────────────────────────────────────────────────────────
private val chestPlainA = Entrance("plain")
/**
 * The chest whips are WHIP_RIGHT copies, so they keep delay 0.013 and gain dir "up" and amp 0.2.
 */
private val chestWhipUp = WHIP_RIGHT.copy(dir = "up", amp = fallScale)
private val chestPlainB = Entrance("plain")
private val chestWhipUpB = WHIP_RIGHT.copy(dir = "up", amp = fallScale)
/**
 * chestEdge has no delay, unlike edgeA–edgeD. Only L01, L02 and L09 have chest sets, so looking up
 * any other room in CHEST_IN returns null.
 */
private val chestEdge = Entrance("edge", "right", dur = fallScale)

/** Per-room chest entrances. */
internal val CHEST_IN: Map<String, Entrances> = mapOf(
    "L01" to Entrances(bowed = chestWhipUp, line = GLIDE_LINE, centred = chestPlainA),
    "L02" to Entrances(bowed = chestWhipUpB, line = GLIDE_LINE, centred = chestPlainB),
    "L09" to Entrances(bowed = chestEdge, line = L09_LIGHT, centred = L09_LIGHT),
)

// Per-room entrance motion blur.
private const val fromBlur = 0.2
/**
 * WHIP_BLUR is one shared instance for L01–L03. L06 uses the same shape with a first linger value
 * of 0.06 instead of 0.075, and L09 starts from 0.0 instead of fromBlur. The remaining entries
 * carry no linger.
 */
private val WHIP_BLUR = LarkBlur(fromBlur, 0.2, BlurLinger(0.075, 0.25, 0.8))

/**
 * L05 has no entry, so BLUR["L05"], like any unknown room key, returns null, and callers must
 * handle the absence.
 */
internal val BLUR: Map<String, LarkBlur> = mapOf(
    "L01" to WHIP_BLUR,
    "L02" to WHIP_BLUR,
    "L03" to WHIP_BLUR,
    "L04" to LarkBlur(fromBlur, 0.2),
    "L06" to LarkBlur(fromBlur, 0.2, BlurLinger(0.06, 0.25, 0.8)),
    "L07" to LarkBlur(fromBlur, 0.2),
    "L08" to LarkBlur(fromBlur, 0.2),
    "L09" to LarkBlur(0.0, 0.2),
    "L10" to LarkBlur(fromBlur, 0.2),
)
