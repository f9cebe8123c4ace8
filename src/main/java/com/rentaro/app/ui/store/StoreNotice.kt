/*
 * Shows an update card over the Store screen once a check yields a version code to announce. On
 * first composition a one-time effect fills `tag`, either from the checker or, in demo mode, with
 * a fixed code. While `tag` is null nothing is drawn. Dismissing clears `tag`, and the effect runs
 * again only when the composable re-enters composition.
 */
package com.rentaro.app.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.rentaro.app.data.update.ApkUpdateCheck
import com.rentaro.app.data.update.ApkUpdateNet
import com.rentaro.app.data.update.PrefsUpdateMemory
import com.rentaro.app.ui.design.AmberButton
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface

/** Non-blocking "new version" card pinned to the bottom of the Store, above
 *  the other content. "Update" opens the release page through
 *  [ApkUpdateNet.openPage]; "Not now" hides the card and, unless a layout-only
 *  demo is active, records the shown version with [ApkUpdateCheck.notNow].
 *
 *  [StoreDev.updateDemo] `"check"` runs [ApkUpdateCheck.run] with `true`;
 *  any other non-null demo value skips the check and shows the card for the
 *  dummy version code 9. */
@Composable
fun BoxScope.StoreNotice() = FixedFontScale {
    // The application context is used because it is held by the remembered checker and later
    // passed to `openPage`.
    val ctx = LocalContext.current.applicationContext
    val check = remember {
        // `currentCode` is 8, so the demo code 9 is one above it; `remember` keeps one checker
        // across recompositions.
        ApkUpdateCheck(memory = PrefsUpdateMemory(ctx), currentCode = 8L, fetch = { ApkUpdateNet.fetchLatest() })
    }
    // The effect keyed on `Unit` captures this first value, so a later change to the demo setting
    // does not rerun the check.
    val updateDemo = StoreDev.updateDemo
    var tag by remember { mutableStateOf<Long?>(null) }
    // A null result from `run` means there is nothing to announce.
    LaunchedEffect(Unit) { tag = when (updateDemo) {
        null -> check.run()
        "check" -> check.run(force = true)
        else -> 9L
    } }
    // The early return draws nothing while `tag` is null, which includes the time before the check
    // finishes.
    val shown = tag ?: return@FixedFontScale
    // Only real checks record the dismissal. For example, with updateDemo "layout", `tag` becomes
    // 9 and tapping only clears it, so 9 is never stored.
    val dismiss = { if (updateDemo == null || updateDemo == "check") check.notNow(shown); tag = null; Unit }
    // `align` needs the `BoxScope` receiver. The margins are applied before `shadow` and
    // `surface`, so the shadow sits inside them, while the last padding insets the content.
    Column(Modifier.align(Alignment.BottomCenter).zIndex(999f).navigationBarsPadding()
        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp).widthIn(max = 420.dp).fillMaxWidth()
        .shadow(10.dp, r12).surface(W.menu, W.white(0.08f), r12).padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Lucide("Download", size = 16.dp, color = W.amber400)
            T("A new version of Rentaro is out.", 14f, W.zinc100, Wt.medium,
                modifier = Modifier.weight(1f), leading = 1.4285715f)
        }
        Row(Modifier.align(Alignment.End).padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.height(36.dp).press(pressedBg = W.white(0.06f), shape = r12, onClick = dismiss).padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center) {
                T("Not now", 13f, W.zinc400, Wt.medium, maxLines = 1)
            }
            // Tapping "Update" neither clears `tag` nor records anything, so the card stays
            // visible.
            AmberButton("Update", height = 36.dp, size = 13f, onClick = { ApkUpdateNet.openPage(ctx) })
        }
    }
}
