package com.rentaro.app.ui.editor.aiedit

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.aiedits.EditsEngine

import org.json.JSONObject

// Ask the engine for the Kesar style UI for the typed values; null on failure.
fun kesarStyleUi(ctl: EditorController, typed: JSONObject): JSONObject? = runCatching { JSONObject(EditsEngine.get(ctl.context).kesarUi(typed.toString())) }.getOrNull()
