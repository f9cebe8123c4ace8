package com.rentaro.app.ui.editor.sheets

import androidx.compose.runtime.Composable
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.graphics.GraphicsTab

/** The shared GraphicsTab in elements mode. */
@Composable fun ElementsSheet(ctl: EditorController) = GraphicsTab(ctl, "elements")
