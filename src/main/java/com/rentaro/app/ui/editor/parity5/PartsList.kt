/*
 * Suspends until the graphics editor describes the given graphic's parts, returning that text.
 */
package com.rentaro.app.ui.editor.parity5

import com.rentaro.app.ui.editor.graphics.GraphicsEditor
import com.rentaro.core.model.GraphicsInstance

suspend fun partsList(editor: GraphicsEditor, graphic: GraphicsInstance): String = editor.describeParts(graphic)
