package com.rentaro.app.ui.editor.sheets

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.edit.CaptionListEdits
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.resolvedLines
import kotlin.math.roundToInt

// The word menu's edits, one undo step each.

/** Sets (or, with null, clears) the own colour of the words [ids]. */
internal fun EditorController.setColor(ids: List<String>, argb: Int?) =
    edit { p -> ids.fold(p) { acc, id -> CaptionEdits.setWordColor(acc, id, argb) } }

internal fun EditorController.deleteWords(ids: List<String>) =
    edit { p -> ids.fold(p) { acc, id -> TimelineEdits.deleteWord(acc, id) } }

/** Deletes the word [id] and every word after it in its caption. */
internal fun EditorController.deleteWordAndAfter(id: String) {
    val line = project.captions.firstOrNull { id in it.wordIds } ?: return
    deleteWords(line.wordIds.drop(line.wordIds.indexOf(id)))
}

/** The word [id] starts a new caption, taking the words after it along. */
internal fun EditorController.groupFollowing(id: String) = edit { CaptionListEdits.wordStartsNewLine(it, id) }

/** The word [id] ends a new caption above, with the words before it. */
internal fun EditorController.splitBefore(id: String) = edit { CaptionListEdits.wordEndsLineAbove(it, id) }

/** Every word of [ids] becomes a caption of its own. */
internal fun EditorController.ungroupWords(ids: List<String>) =
    edit { p -> ids.drop(1).fold(p) { acc, id -> CaptionListEdits.wordStartsNewLine(acc, id) } }

/** Groups the captions afresh with the caption settings' defaults; [why] names the undo step. */
internal fun EditorController.regenerate(why: String) {
    val d = CaptionSettingsState(false)
    edit(why) {
        CaptionListEdits.regenerate(it, d.maxWords.floatValue.roundToInt(), d.minDur.floatValue,
            d.gap.floatValue.roundToInt(), if (d.two.value) 2 else 1)
    }
}

/** Groups the captions afresh: at most [maxWords] a caption, each on screen [minDuration] s or more,
 *  merging across pauses of [mergeGap] frames or less, with the caption's current line count. */
internal fun EditorController.regenerateCaptions(maxWords: Int, minDuration: Double, mergeGap: Int) =
    edit("regroup") { CaptionListEdits.regenerate(it, maxWords, minDuration.toFloat(), mergeGap, if (it.style.rows >= 2) 2 else 1) }

/** Replaces the text of the word [id]. */
internal fun EditorController.setWordText(id: String, text: String) = edit { TimelineEdits.editWordText(it, id, text) }

/** The edited caption text when it says something new: trimmed, non-empty and unlike [original]. */
internal fun captionEditAdded(text: String, original: String): String? =
    text.trim().takeIf { it.isNotEmpty() && it != original.trim() }

/** Rewrites caption line [i] with [text] (its words re-timed); empty text deletes the line. */
internal fun EditorController.replaceEditedLineWithText(i: Int, text: String) =
    edit { CaptionEdits.editLineText(it, i, text.trim()) }

/** Moves caption line [i]'s text one line up ([step] -1) or down (+1), swapping texts with that
 *  line; both keep their place in time. */
internal fun EditorController.moveLine(i: Int, step: Int) {
    val lines = project.resolvedLines()
    val a = lines.getOrNull(i) ?: return
    val b = lines.getOrNull(i + step) ?: return
    edit("move-line") { p ->
        val first = CaptionEdits.editLineText(p, i, b.words.joinToString(" ") { it.text })
        CaptionEdits.editLineText(first, i + step, a.words.joinToString(" ") { it.text })
    }
}

/** Word colours offered in the word menu. */
internal val ColorPresets: List<Int> = listOf(
    0xFFFFFFFF, 0xFFFACC15, 0xFFF97316, 0xFFEF4444, 0xFFEC4899, 0xFFA855F7, 0xFF3B82F6, 0xFF22C55E,
).map { it.toInt() }

/** Texts of the word menu. */
internal object L {
    const val cap_edit_word = "Edit word"
    const val cap_color = "Colour"
    const val cap_reset_color = "Template colour"
    const val cap_choose = "Choose…"
    const val cap_delete_word = "Delete word"
    const val cap_delete_after = "Delete this and the rest of the caption"
    const val cap_group = "Captions"
    const val cap_group_from = "Start a new caption here"
    const val cap_split_to = "End a caption here"
    const val cap_ungroup_word = "One caption a word"
    const val cap_reset_groups = "Group all captions again"
    const val cap_word_options = "Word options"
    const val cap_edit_one_word = "Changes only this word"
}
