package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.Composable
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.graphics.GraphicsTab

/** Text sheet: the graphics tab in "text" mode. */
@Composable
internal fun TextSheet(ctl: EditorController) = GraphicsTab(ctl, "text")
