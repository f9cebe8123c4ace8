package com.rentaro.app.ui.editor.graphics

import kotlinx.serialization.json.JsonPrimitive

/** A look's parameters for template [tid] under the current palette. */
internal suspend fun autoAddLookParams(api: GraphicsApi, tid: String): Map<String, JsonPrimitive> =
    api.ge.lookParams(tid, api.ge.paletteJson())
