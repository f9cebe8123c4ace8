package com.rentaro.app.ui.editor.graphics

import com.rentaro.core.model.Anims
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.TWord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Timing read off a talk moment and its designs: a design's animation and the moment's beats. */
object MomentTiming {
    private val json = Json { ignoreUnknownKeys = true }

    /** A design's animation as [ItemAnimations], each slot kept only when its animation is one the
     *  app knows; null when none is left or it cannot be read. */
    fun sanitizeAnim(anim: JsonElement?): ItemAnimations? {
        anim ?: return null
        val a = runCatching { json.decodeFromJsonElement(ItemAnimations.serializer(), anim) }.getOrNull() ?: return null
        val kept = ItemAnimations(
            inA = a.inA?.takeIf { r -> Anims.IN.any { it.id == r.id } },
            outA = a.outA?.takeIf { r -> Anims.OUT.any { it.id == r.id } },
            loop = a.loop?.takeIf { r -> Anims.LOOP.any { it.id == r.id } },
            combo = a.combo?.takeIf { r -> Anims.COMBO.any { it.id == r.id } },
        )
        return kept.takeIf { it != ItemAnimations() }
    }

    /** The source times of the moment's beats: its `beats` word ids, at the start of each word of
     *  [turn] they name. Null when the moment has no beats. */
    fun momentBeats(m: Map<String, Any?>, turn: List<TWord>): List<Long>? {
        val ids = (m["beats"] as? List<*>)?.filterIsInstance<String>() ?: return null
        val at = turn.associate { it.id to it.startMs }
        return ids.mapNotNull { at[it] }
    }
}
