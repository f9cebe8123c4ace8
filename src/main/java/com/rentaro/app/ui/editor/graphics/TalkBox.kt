/*
 * Renders the talk panel of the graphics tab from controller.graphics.api: the talkStatus string
 * chooses between a loading row, a could-not-read message, an empty-list message and the moment
 * list. In the list, the moment that holds controller.positionMs is found through derivedStateOf,
 * and that moment's row, tag and label switch to amber colours. Tapping a row calls
 * controller.seek just past that moment's start, so that the new position falls inside that
 * moment's span.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController

// Talk box of the graphics tab: shows the talk's reading status and lists the graphic
// moments, highlighting the one under the playhead.
@Composable
internal fun TalkBox(controller: EditorController) {
    val api = controller.graphics.api
    Column(
        Modifier
            .fillMaxWidth()
            .surface(W.white(0.03f), W.white(0.07f), R8)
            .padding(9.dp),
    ) {
        // The branches are checked in order. A status of loading or off wins even when moments is
        // non-empty, and any other status value falls through to the moment checks.
        when {
            api.talkStatus == "loading" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Spinner(12.dp, W.zinc400)
                Box(Modifier.width(6.dp))
                T("Reading your talk for its graphic moments…", 10.5f, W.zinc400)
            }
            api.talkStatus == "off" -> T("Your talk could not be read just now. Pick one from the library below.", 10.5f, W.zinc400)
            api.moments.isEmpty() -> T("No moment in your talk calls for a graphic. Pick one from the library below.", 10.5f, W.zinc400)
            else -> {
                // the moment whose time span holds the playhead, if any
                val current by remember(api.moments) {
                    // remember, keyed on api.moments, rebuilds the derived state when the list
                    // changes. derivedStateOf rereads positionMs and invalidates its readers only
                    // when the found moment changes, so playhead ticks inside one moment do not
                    // redraw the list. Spans are half-open: with startMs 2000 and endMs 5000,
                    // position 5000 is outside. When spans overlap, the earliest listed moment
                    // wins.
                    derivedStateOf { api.moments.firstOrNull { controller.positionMs in it.startMs until it.endMs } }
                }
                // the hint is shortened while the playhead sits on a moment
                T(
                    if (current != null) "Graphic moments in your talk"
                    else "Graphic moments in your talk. Pick one to see what fits it:",
                    10.5f, W.zinc400,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                // The list grows up to 148.dp high and then scrolls within that height.
                Column(
                    Modifier.heightIn(max = 148.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // active compares by reference (===), so only the instance that firstOrNull
                    // found is highlighted, even if an equal moment object appears twice in the
                    // list.
                    api.moments.forEach { moment ->
                        val active = current === moment
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .surface(if (active) a(W.amber400, 0.2f)
                                else W.white(0.05f),
                                    if (active) a(W.amber400, 0.6f)
                                    else W.white(0.08f), R6)
                                .press(pressScale = 1f, shape = R6) {
                                    // seek slightly past the moment's start so it counts as current
                                    controller.seek(moment.startMs + 150L)
                                }
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows the moment's start time as formatted by clock.
                            T(clock(moment.startMs), 10.5f, W.zinc500, maxLines = 1)
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(if (active) a(W.amber400, 0.3f)
                                    else W.white(0.08f))
                                    .padding(horizontal = 4.dp),
                            ) {
                                // A kind with no entry in KIND_WORD gives null, which orEmpty
                                // turns into an empty tag instead of failing.
                                T(KIND_WORD[moment.kind].orEmpty(), 9.5f,
                                    if (active) W.amber50 else W.zinc400, maxLines = 1)
                            }
                            // weight(1f) gives the label the width left after the time and the
                            // tag, and maxLines = 1 keeps every row one line high.
                            T(moment.label, 10.5f,
                                if (active) W.amber100 else W.zinc300,
                                modifier = Modifier.weight(1f), maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
