/*
 * Turns retouch inspector actions into updated Beauty values and passes them to VideoAi.setBeauty.
 * Each edit copies the Beauty, adjusts values or the per-section off flags, and writes it under a
 * history key: per item, per item and face, or null for on/off switches. The caller shares two
 * MutableState maps: open holds which parts are expanded, and revealed holds sections switched on
 * before they have any value. shownOn and sectionOn read the current state, and toggle and
 * mkToggle flip it.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.rentaro.app.ai.VideoAi
import com.rentaro.core.ai.Reshape
import com.rentaro.core.ai.Retouch
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.Makeup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Stages a beauty change on the clip under the given history key.
internal fun write(ai: VideoAi, clip: MainClip, beauty: Beauty, key: String?) {
    ai.setBeauty(clip, key, beauty)
}

/**
 * Throws if Retouch.item has no item for the key.
 */
internal fun item(key: String): Retouch.Item = Retouch.item(key)!!

/**
 * Throws NoSuchElementException when no group has the id; every key in the group must also resolve
 * through item.
 */
internal fun group(id: String): List<Retouch.Item> =
    Reshape.GROUPS.first { it.id == id }.items.map { item(it.key) }

// A key counts as set when it has a value for everyone or for any single face.
private fun isSet(beauty: Beauty, key: String): Boolean =
    beauty.all[key] != null || beauty.faces.values.any { it[key] != null }

/**
 * Throws if the section is missing from sections; for skin, a non-null tone alone also counts as
 * engaged.
 */
internal fun engaged(sections: Map<String, List<String>>, beauty: Beauty, section: String): Boolean =
    sections.getValue(section).any { isSet(beauty, it) } || section == "skin" && beauty.tone != null

/**
 * Needs a stored Beauty, at least one set value and no off flag.
 */
private fun sectionOn(
    stored: Beauty?,
    beauty: Beauty,
    sections: Map<String, List<String>>,
    section: String,
): Boolean = stored != null && engaged(sections, beauty, section) && beauty.off[section] != true

// A section shows as on when it has live values, or when it was revealed before any value exists.
internal fun shownOn(
    beauty: Beauty,
    stored: Beauty?,
    sections: Map<String, List<String>>,
    revealed: MutableState<Map<String, Boolean>>,
    section: String,
): Boolean = sectionOn(stored, beauty, sections, section) ||
    revealed.value[section] == true && !engaged(sections, beauty, section) && beauty.off[section] != true

internal fun openPart(open: MutableState<Map<String, Boolean>>, section: String, expand: Boolean = true) {
    // Assigns only when the flag changes, so repeating a call leaves the state untouched.
    if (open.value[section] != expand) {
        open.value = open.value + (section to expand)
    }
}

internal fun jumpTo(
    scope: CoroutineScope,
    open: MutableState<Map<String, Boolean>>,
    requesters: Map<String, BringIntoViewRequester>,
    section: String,
) {
    openPart(open, section)
    scope.launch {
        // Give the opened part a frame to lay out before scrolling to it.
        delay(16)
        requesters.getValue(section).bringIntoView(Rect(0f, 0f, 1f, 100000f))
    }
}

// Clears the section's off flag; turning skin on seeds "clear" when it has no value yet.
internal fun withOn(beauty: Beauty, section: String): Beauty {
    // For example, switching skin on with no clear value adds clear = 50; an existing clear value
    // is kept.
    val all = if (section == "skin" && beauty.all["clear"] == null) beauty.all + ("clear" to 50f) else beauty.all
    return beauty.copy(off = beauty.off - section, all = all)
}

internal fun setItem(beauty: Beauty, face: Int?, ai: VideoAi, clip: MainClip, item: Retouch.Item, amount: Float) {
    val section = Retouch.section(item.key)
    // The face path needs single mode, an item that is not global and a face, and gives keys like
    // "bt-smooth-2"; otherwise the value goes to all under "bt-smooth".
    if (beauty.mode == "single" && !item.global && face != null) {
        val values = beauty.faces[face.toString()]
        val updated = (values ?: emptyMap()) + (item.key to amount)
        write(
            ai, clip,
            withOn(beauty.copy(faces = beauty.faces + (face.toString() to updated)), section),
            "bt-${item.key}-$face",
        )
        return
    }
    write(ai, clip, withOn(beauty.copy(all = beauty.all + (item.key to amount)), section), "bt-${item.key}")
}

/**
 * Off flags are dropped, so the value reads the same while its section is switched off.
 */
internal fun value(beauty: Beauty, face: Int?, key: String): Float =
    Retouch.value(beauty.copy(off = emptyMap()), key, face)

internal fun toggle(
    beauty: Beauty,
    stored: Beauty?,
    sections: Map<String, List<String>>,
    revealed: MutableState<Map<String, Boolean>>,
    ai: VideoAi,
    clip: MainClip,
    open: MutableState<Map<String, Boolean>>,
    section: String,
) {
    if (!shownOn(beauty, stored, sections, revealed, section)) {
        openPart(open, section)
        // A non-skin section with no values is only marked revealed; it is written only when an
        // off flag must be cleared, while skin is always written so withOn can seed clear.
        if (!engaged(sections, beauty, section) && section != "skin") {
            revealed.value = revealed.value + (section to true)
            if (beauty.off[section] != true) return
        }
        write(ai, clip, withOn(beauty, section), null)
        return
    }
    // Switching off always drops the revealed mark, but writes an off flag only when the section
    // had live values.
    revealed.value = revealed.value + (section to false)
    if (sectionOn(stored, beauty, sections, section)) {
        write(ai, clip, beauty.copy(off = beauty.off + (section to true)), null)
    }
}

internal fun mkToggle(
    shown: Boolean,
    on: Boolean,
    beauty: Beauty,
    switchedOff: Boolean,
    revealed: MutableState<Map<String, Boolean>>,
    ai: VideoAi,
    clip: MainClip,
    open: MutableState<Map<String, Boolean>>,
) {
    // Same flow as toggle for makeup, with the caller supplying the shown, on and switched-off
    // states.
    if (shown) {
        revealed.value = revealed.value + ("makeup" to false)
        if (on) {
            write(ai, clip, beauty.copy(off = beauty.off + ("makeup" to true)), null)
        }
        return
    }
    openPart(open, "makeup")
    if (switchedOff) {
        write(ai, clip, beauty.copy(off = beauty.off - "makeup"), null)
        return
    }
    revealed.value = revealed.value + ("makeup" to true)
}

// Sets the look for one face or for everyone; a null look removes the face's own look.
internal fun setMk(
    perFace: Boolean,
    beauty: Beauty,
    face: Int?,
    ai: VideoAi,
    clip: MainClip,
    makeup: Makeup?,
    key: String,
) {
    val updated = if (perFace) {
        val faceMakeup = beauty.faceMakeup
        // perFace requires a face.
        val faceKey = face!!.toString()
        beauty.copy(faceMakeup = if (makeup == null) faceMakeup - faceKey else faceMakeup + (faceKey to makeup))
    } else {
        beauty.copy(makeup = makeup)
    }
    // Any look change also clears the makeup off flag, so a new look shows at once.
    write(ai, clip, updated.copy(off = updated.off - "makeup"), key)
}
