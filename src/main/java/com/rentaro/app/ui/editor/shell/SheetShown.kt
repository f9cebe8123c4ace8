package com.rentaro.app.ui.editor.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/** Whether the sheet around this content is on screen (false while it slides away), read lazily so
 *  pop-ups and menus inside a sheet close with it. Provided by [SheetStack]; outside a sheet: shown. */
val LocalSheetShown = compositionLocalOf<() -> Boolean> { { true } }

/** The current sheet's shown state; see [LocalSheetShown]. */
@Composable
fun sheetShown(): Boolean = LocalSheetShown.current()
