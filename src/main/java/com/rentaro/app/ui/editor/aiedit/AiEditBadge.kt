package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController

/** Over the preview while the AI edit plans or runs its server steps: what it is doing. */
@Composable
fun AiEditBadge(ctl: EditorController, modifier: Modifier = Modifier) {
    val ai = ctl.aiEdit
    val line = ai.status ?: (if (ai.planning) "Planning the edit…" else return)
    T(line, 11f, W.zinc200, maxLines = 1,
        modifier = modifier.padding(8.dp).surface(W.black(0.6f), W.white(0.1f), pill).padding(horizontal = 10.dp, vertical = 4.dp))
}

/** Over the preview: who made the stock photos and videos the edit uses. */
@Composable
fun StockCredits(ctl: EditorController, modifier: Modifier = Modifier) {
    val credits = AiEditDev.credits?.takeIf { it.isNotEmpty() } ?: return
    Column(modifier.padding(8.dp).surface(W.black(0.6f), W.white(0.1f), r8).padding(horizontal = 8.dp, vertical = 4.dp)) {
        for (c in credits) T("${if (c.clip) "Video" else "Photo"} by ${c.name}${if (c.url != null) " · Pexels" else ""}", 9.5f, W.zinc300, maxLines = 1)
    }
}
