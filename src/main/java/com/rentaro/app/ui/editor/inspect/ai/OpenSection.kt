/*
 * Renders a collapsible section whose open state is held by the caller: tapping the header asks
 * for the opposite state through onOpen, and the body is composed only while open is true. The
 * right-hand slot sits beside, not inside, the tappable area.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press

// A collapsible section: a header row with a label, a chevron and a right-hand slot,
// followed by the section content when it is open.
@Composable internal fun OpenSection(label: String, open: Boolean, onOpen: (Boolean) -> Unit, modifier: Modifier, right: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
  // The bottom hairline separates stacked sections and is drawn whether open or closed.
  Column(modifier.fillMaxWidth().hairline(bottom = true, color = W.white(.05f))) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      // Only this inner row, weighted to fill the width the right slot leaves, carries the press
      // handler, so clicks in the right slot never toggle the section.
      Row(Modifier.weight(1f).defaultMinSize(minHeight = 28.dp).press(onClick = { onOpen(!open) }).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // When closed, the down chevron turns by -90 degrees to point right.
        Box(Modifier.rotate(if (open) 0f else -90f)) { Lucide("ChevronDown", 12.dp, W.zinc600) }
        T(label, 10f, W.zinc500, Wt.bold, tracking = Track.widest, mono = true)
      }
      right()
    }
    // When closed, the content leaves composition, so state it remembers internally is lost on
    // reopening.
    if (open) Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) { content() }
  }
}
