package com.rentaro.app.ui.editor.graphics

import kotlinx.serialization.json.JsonPrimitive

/** Same, for an accent's parameters. */
internal suspend fun autoAddLookAccentParams(api: GraphicsApi, ac: TalkDesigner.Accent): Map<String, JsonPrimitive> =
    api.ge.lookParams(ac.id, api.ge.paletteJson())
