package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.GradientStop

/** AI Edit templates whose design fixes its own word spacing. */
private val AIEDIT_LOOSE_WORDS = setOf(
    "ae_stencil", "ae_folio", "ae_reel", "ae_cobalt", "ae_locket", "ae_brash", "ae_bold_poster",
) + (1..10).map { String.format("ae_bold_b%02d", it) }

/** AI Edit templates whose design needs a single line of text. */
private val AIEDIT_ONE_LINE = setOf(
    "ae_bauhaus", "ae_compass", "ae_flicker", "ae_gutter", "ae_lectern", "ae_scraps", "ae_stipple",
)

/** Song templates that take no accent colour. */
private val SONG_NO_ACCENT = setOf("song_singalong", "song_lowkey")

/**
 * What a design lets this screen's controls do.
 */
fun reachOf(id: String): Reach = when (TemplateCatalogue.family(id)) {
    "spatial" -> Reach(
        scale = false, weight = false, width = false, lines = true,
        move = true, lineSpacing = false, wordSpacing = false,
        note = "This design places its words around you: its layout is part of it. Your font and size " +
            "apply, and its colours are in Templates.",
        letters = "Your font draws every word of this design.",
    )
    "aiedit" -> Reach(
        scale = true, weight = true, width = true, lines = false,
        move = false, lineSpacing = !aiEditByDesign(id, "align"), wordSpacing = true,
        note = "This AI edit plans a scene for every part of your video. Your text settings style its " +
            "spoken captions; its titles and cards keep their own look.",
        letters = "Your font draws the captions and titles. Handwritten, serif and script accents keep " +
            "their own face, and so do the motion graphics.",
    )
    "locked" -> Reach(
        scale = false, weight = true, width = false, lines = true,
        move = true, lineSpacing = false, wordSpacing = false,
        note = null,
        letters = "Your font draws the words. The template’s accent keeps its own face.",
    )
    "lyric" -> Reach(
        scale = true, weight = true, width = false, lines = false,
        move = true, lineSpacing = false, wordSpacing = false,
        note = "This song template lays out and animates each sung line itself. Your font, size, " +
            "colours and position apply.",
        letters = "Your font draws the lyrics. A Hindi or Punjabi line keeps a face that has its script.",
    )
    "story" -> Reach(
        scale = false, weight = true, width = false, lines = true,
        move = true, lineSpacing = false, wordSpacing = false,
        note = "This design is a whole scene: its colours and effects are part of it. Your font, size " +
            "and position still apply.",
        letters = "Your font draws the words. The script accent keeps its own face.",
    )
    // Every other family reads what the sliders set, so nothing is dimmed and no note is shown.
    else -> Reach(
        scale = true, weight = true, width = true, lines = true,
        move = true, lineSpacing = true, wordSpacing = true,
        note = null,
        letters = "Your font draws the words.",
    )
}

/**
 * Whether an AI Edit field is locked to one value BY ITS DESIGN.
 */
fun aiEditByDesign(id: String, field: String): Boolean {
    // Only ids with the "ae_" prefix can be locked by design, so every other family gets false for
    // every field.
    if (!id.startsWith("ae_")) return false
    // Line spacing and alignment lock together for both sets; word spacing locks only for the
    // loose-word set, width only for "ae_lectern", and any other field name is never locked.
    // reachOf reads "align" to dim line spacing.
    return when (field) {
        "lineSpacing", "align" -> id in AIEDIT_LOOSE_WORDS || id in AIEDIT_ONE_LINE
        "wordSpacing" -> id in AIEDIT_LOOSE_WORDS
        "width" -> id == "ae_lectern"
        else -> false
    }
}

@Composable
private fun RowScope.AlignButton(align: Align, current: Align, icon: ImageVector, onSelect: () -> Unit) {
    // A button is lit only when its own value equals the current one, so buttons with distinct
    // values light one at a time.
    val selected = align == current
    // Clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so the padded area also takes taps. weight(1f) gives each button an equal share of
    // the row.
    Box(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) RentaroPrimary else RentaroSurface)
            .clickable(onClick = onSelect)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The tint flips with the background so the icon keeps its contrast when selected.
        Icon(icon, contentDescription = null, tint = if (selected) RentaroBg else RentaroSoft,
            modifier = Modifier.size(16.dp))
    }
}

/**
 * Stops run from 0 to 1 in rising order, with the same colour at both ends and a narrow bright
 * band between 0.45 and 0.55.
 */
private val GOLD = listOf(
    GradientStop(0f, "#b8860b"), GradientStop(0.45f, "#ffd700"),
    GradientStop(0.55f, "#fff8dc"), GradientStop(1f, "#b8860b"),
)
