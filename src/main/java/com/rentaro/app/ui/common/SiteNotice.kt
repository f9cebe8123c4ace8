/*
 * Shows a notice banner pinned to the top centre of the enclosing Box, using demo text when
 * SiteNoticeDemo supplies it and otherwise fetching it from graph.payments. The text lives in
 * local Compose state and is compared with SiteNoticeSession.hidden, so a dismissed notice stays
 * hidden for the rest of the process. Tapping the close mark writes the shown text to that shared
 * object and clears the local state.
 */
package com.rentaro.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

/** Site notice. Renders a dismissible amber banner at the top; hides once dismissed
 *  for the session. Silent on any error/no notice. */
@Composable
fun BoxScope.SiteNoticePill(graph: AppGraph) = FixedFontScale {
    var text by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so this runs once each time the pill enters composition; any exception from
    // the fetch becomes null.
    LaunchedEffect(Unit) {
        val t = SiteNoticeDemo.text
            ?: runCatching { graph.payments.siteNotice() }.getOrNull()
        // Only the exact dismissed string is suppressed, so a notice with different text appears
        // again.
        if (t != null && t != SiteNoticeSession.hidden) text = t
    }
    // While loading, with no notice, or after dismissal, nothing is drawn.
    val visible = text ?: return@FixedFontScale
    // The max width leaves 16dp on each side, so a 360dp-wide screen gives 328dp.
    Row(
        Modifier
            .align(Alignment.TopCenter)
            .zIndex(1000f)
            .statusBarsPadding()
            .padding(top = 12.dp)
            .widthIn(max = (LocalConfiguration.current.screenWidthDp - 32).dp)
            .shadow(10.dp, R8)
            .surface(W.amber300, null, R8)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With fill = false, long text wraps without pushing out the close mark; a leading of
        // 1.4285715 at size 14 gives lines about 20 high.
        T(visible, size = 14f, color = W.black, weight = Wt.medium, modifier = Modifier.weight(1f, fill = false), leading = 1.4285715f)
        // Storing the text before clearing state keeps it hidden when the pill is composed again.
        Box(
            Modifier
                .press(shape = R8) { SiteNoticeSession.hidden = visible; text = null }
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T("×", size = 14f, color = W.black(0.7f), leading = 1.4285715f)
        }
    }
}
