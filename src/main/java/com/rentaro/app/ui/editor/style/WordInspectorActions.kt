package com.rentaro.app.ui.editor.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.WordSounds
import com.rentaro.app.ui.editor.touch.Learn
import com.rentaro.core.edit.StyleClipboard
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.TWord
import com.rentaro.core.model.WordOverride
import com.rentaro.core.model.WordTransform

/** Whether the flag stored under key is set; missing keys count as unset. */
internal fun isOn(map: SnapshotStateMap<String, Boolean>, key: String) = map[key] ?: false

internal fun toggle(map: SnapshotStateMap<String, Boolean>, key: String) {
    map[key] = !isOn(map, key)
}

/** [setTransform] for an edit written as a function of the transform. */
internal fun setT(bind: StyleBind, key: String? = null, f: (WordTransform) -> WordTransform) = bind.setTransform(key) { f(this) }

/** Apply a pure transform edit to this word's override; an empty result clears the transform. */
internal fun StyleBind.setTransform(key: String? = null, fn: WordTransform.() -> WordTransform) {
    wordLook(key) { o ->
        val next = (o.t ?: WordTransform()).fn()
        o.copy(t = if (next == WordTransform()) null else next)
    }
}

internal fun MutableState<String>.commitWordText(word: TWord, controller: EditorController) {
    // Collapses any run of whitespace, including newlines, to one space and trims the ends, so "
    // big \n  win " becomes "big win".
    val next = value.replace("\\s+".toRegex(), " ").trim()
    if (next.isNotEmpty() && next != word.text) {
        Learn.spelling(controller, word.text, next)
        controller.edit { TimelineEdits.editWordText(it, word.id, next) }
    } else {
        value = word.text // revert empty/unchanged
    }
}

/** Place a sound on this word. */
internal fun playSound(controller: EditorController, word: TWord, sound: String) {
    WordSounds.place(controller, word.id, sound)
}

/**
 * Stores x as a fraction of stage width, clamped to ±8 widths; 540 on a 1080 stage gives 0.5. A
 * zero stageW makes the ratio infinite or NaN.
 */
internal fun WordKeyIo.moveX(stageW: Float, bind: StyleBind, v: Float) =
    change("w_x", (v / stageW).coerceIn(-8f, 8f)) { nx -> bind.setTransform("woff") { copy(dx = nx.nz()) } }

internal fun WordKeyIo.moveY(stageH: Float, bind: StyleBind, v: Float) =
    change("w_y", (v / stageH).coerceIn(-8f, 8f)) { ny -> bind.setTransform("woff") { copy(dy = ny.nz()) } }

@Composable
private fun WordKeyIo.diamondControl(selected: Boolean, x: Float, y: Float) = Diamond(
    on("w_x") || on("w_y"),
    selected,
    can,
) { toggleXY(x, y) }

/** Toggle the keys for the word's x and y together. */
private fun WordKeyIo.toggleXY(x: Float, y: Float) =
    toggle(listOf("w_x" to x, "w_y" to y))

/** Toggle the key for the word's rotation. */
internal fun WordKeyIo.toggleRotation(v: Float) =
    toggle(listOf("w_r" to v))

/**
 * Unlike x and y, rotation is passed on as given, with no scaling or clamp.
 */
internal fun WordKeyIo.rotate(bind: StyleBind, v: Float) =
    change("w_r", v) { r -> bind.setTransform("wrot") { copy(r = r.nz()) } }

/**
 * Zero becomes null so an unmoved axis stays unset and setTransform can drop an all-default
 * transform.
 */
private fun Float.nz(): Float? = if (this == 0f) null else this

internal fun applyOverride(controller: EditorController, word: TWord, result: WordOverride) =
    controller.edit { p ->
        p.copy(style = p.style.copy(emphasis = StyleClipboard.emphasisFromWord(p.style.emphasis, word, result)))
    }
