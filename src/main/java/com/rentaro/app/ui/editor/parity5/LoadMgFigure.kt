/*
 * Asks the graphics editor's engine to load the "mg_figure" template with 60_000L, returning its
 * result, possibly null.
 */
package com.rentaro.app.ui.editor.parity5

import com.rentaro.app.ui.editor.graphics.GraphicsEditor
import com.rentaro.render.graphics.TemplateMeta

suspend fun loadMgFigure(editor: GraphicsEditor): TemplateMeta? = editor.engine.load("mg_figure", 60_000L)
