/*
 * Shows a simple sheet holding a title above one line, top-start aligned in a padded column that
 * fills the available space.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt

@Composable
internal fun PendingSheet(title: String, line: String) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title uses 13f with semibold; the line below uses 12f and passes no weight.
        T(title, 13f, W.zinc200, Wt.semibold)
        T(line, 12f, W.zinc500)
    }
}
