package com.rentaro.app.ui.editor.graphics

import com.rentaro.render.graphics.TemplateMeta

/** Each template's meta, keyed by its id in the order of [ids]. */
internal class PlanMetas(private val ids: List<String>, private val api: GraphicsApi) {
    suspend operator fun invoke(): Map<String, TemplateMeta?> {
        // The map keeps insertion order, so iteration follows ids; a repeated id loads again and
        // overwrites.
        val out = mutableMapOf<String, TemplateMeta?>()
        for (id in ids) out[id] = api.ge.engine.load(id)
        return out
    }
}
