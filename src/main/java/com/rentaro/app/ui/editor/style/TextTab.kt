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
import java.util.Locale

/** AI Edit templates whose design fixes its own word spacing. */
private val AIEDIT_LOOSE_WORDS = setOf(
    "ae_stencil", "ae_folio", "ae_reel", "ae_cobalt", "ae_locket", "ae_brash", "ae_bold_poster",
) + (1..10).map { String.format(Locale.ROOT, "ae_bold_b%02d", it) }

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
        colour = false, casing = false, words = false, lines = true,
        position = true, align = false, allMore = false,
        note = "This design places its words around you: its layout is part of it. Your font and size " +
            "apply, and its colours are in Templates.",
        fontNote = "Your font draws every word of this design.",
    )
    "aiedit" -> Reach(
        colour = true, casing = true, words = true, lines = false,
        position = false, align = !aiEditByDesign(id, "align"), allMore = true,
        note = "This AI edit plans a scene for every part of your video. Your text settings style its " +
            "spoken captions; its titles and cards keep their own look.",
        fontNote = "Your font draws the captions and titles. Handwritten, serif and script accents keep " +
            "their own face, and so do the motion graphics.",
    )
    "locked" -> Reach(
        colour = false, casing = true, words = false, lines = true,
        position = true, align = false, allMore = false,
        note = null,
        fontNote = "Your font draws the words. The template’s accent keeps its own face.",
    )
    "lyric" -> Reach(
        colour = true, casing = true, words = false, lines = false,
        position = true, align = false, allMore = false,
        note = "This song template lays out and animates each sung line itself. Your font, size, " +
            "colours and position apply.",
        fontNote = "Your font draws the lyrics. A Hindi or Punjabi line keeps a face that has its script.",
    )
    "story" -> Reach(
        colour = false, casing = true, words = false, lines = true,
        position = true, align = false, allMore = false,
        note = "This design is a whole scene: its colours and effects are part of it. Your font, size " +
            "and position still apply.",
        fontNote = "Your font draws the words. The script accent keeps its own face.",
    )
    // Every other family reads what the sliders set, so nothing is dimmed and no note is shown.
    else -> Reach(
        colour = true, casing = true, words = true, lines = true,
        position = true, align = true, allMore = true,
        note = null,
        fontNote = "Your font draws the words.",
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
    // reachOf reads "align" to offer the alignment row.
    return when (field) {
        "lineSpacing", "align" -> id in AIEDIT_LOOSE_WORDS || id in AIEDIT_ONE_LINE
        "wordSpacing" -> id in AIEDIT_LOOSE_WORDS
        "width" -> id == "ae_lectern"
        else -> false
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
