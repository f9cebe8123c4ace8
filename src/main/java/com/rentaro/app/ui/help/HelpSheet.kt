/*
 * Shows a help centre in a bottom sheet with three views chosen from local Compose state: topics
 * grouped by category, search results, and one open topic. HelpSheet sizes the sheet to 88% of the
 * display height and hands off to GuideBody, which owns the query and open-topic state. GuideBody
 * picks the view from that state. Tapping a row sets the open topic. The head's back link or a
 * system back press clears it and returns to the list or results. Topic content goes through
 * Blocks and Block, which call each other for platform-split content. A footer offers the tour
 * replay and email.
 */
package com.rentaro.app.ui.help

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentaro.app.ui.auth.mail
import com.rentaro.app.ui.common.BottomSheetHost
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.RTop16
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

// Category order per screen context.
private val ORDER: Map<String, List<HelpCategory>> = mapOf(
    "dashboard" to listOf(
        HelpCategory.START, HelpCategory.EDIT, HelpCategory.TIMING,
        HelpCategory.STYLE, HelpCategory.EXPORT, HelpCategory.POWER, HelpCategory.PLUGIN,
    ),
    "editor" to listOf(
        HelpCategory.EDIT, HelpCategory.TIMING, HelpCategory.STYLE,
        HelpCategory.EXPORT, HelpCategory.START, HelpCategory.POWER, HelpCategory.PLUGIN,
    ),
)

// The help centre: a bottom sheet with a topic browser and search.
// If a topic is open, back returns to the list rather than closing the sheet.
@Composable
fun HelpSheet(
    open: Boolean,
    context: String,
    onClose: () -> Unit,
    onReplayTour: (() -> Unit)?,
) {
    FixedFontScale {
        // This handler closes the whole sheet. GuideBody registers a second handler for an open
        // topic, composed later, so while a topic is open that handler gets the back press first.
        BackHandler(enabled = open, onBack = onClose)
        BottomSheetHost(open, W.black(0.5f), onClose, 320f, 32f, 205f) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The height comes from the display metrics, not from the BoxWithConstraints
                // bounds. For example, 2400 px at density 3.0 is 800 dp, so the column is 704 dp
                // tall.
                val density = LocalContext.current.resources.displayMetrics
                val screenHeightDp = density.heightPixels / density.density
                // The system-bar and keyboard paddings apply inside the fixed height, so a raised
                // keyboard shrinks the content area rather than growing the sheet.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((screenHeightDp * 0.88f).dp)
                        .surface(SW.card, null, RTop16)
                        .hairline(top = true, color = W.white(0.09f))
                        .navigationBarsPadding()
                        .imePadding(),
                ) {
                    // GuideBody is a ColumnScope extension so its body section can take weight(1f)
                    // and fill the space between the head and the footer.
                    GuideBody(context, onClose, onReplayTour)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.GuideBody(context: String, onClose: () -> Unit, onReplayTour: (() -> Unit)?) {
    // The context is read here during composition because LocalContext cannot be read inside the
    // footer's plain onClick lambda.
    val ctx = LocalContext.current
    // Both values use plain remember, so they last only while this composable stays in composition
    // and are not saved across activity recreation.
    var query by remember { mutableStateOf("") }
    var openTopic by remember { mutableStateOf<HelpTopic?>(null) }
    // Search mode needs at least two non-blank characters after trimming. "a" stays in browse
    // mode, while " ab " searches, though the untrimmed query is what gets passed to search.
    val searching = query.trim().length > 1

    // Back closes the open topic first.
    BackHandler(enabled = openTopic != null) { openTopic = null }

    // Drag handle, decorative.
    Box(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(36.dp, 4.dp).background(W.white(0.15f), CircleShape))
    }

    // Head.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The head shows a back link to the list while a topic is open, and the help title
        // otherwise.
        if (openTopic != null) {
            Row(
                Modifier.offset(x = (-4).dp).press(shape = R8, onClick = { openTopic = null }).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Lucide("ArrowLeft", size = 14.dp, color = W.zinc400)
                T("All topics", 12f, W.zinc400, Wt.semibold)
            }
        } else {
            Lucide("HelpCircle", size = 16.dp, color = W.amber400)
            T("Help", 14f, W.white, Wt.bold)
        }
        // The weighted spacer pushes the close button to the far end whichever head variant is
        // shown.
        Spacer(Modifier.weight(1f))
        Box(Modifier.press(shape = R8, onClick = onClose).padding(6.dp)) {
            Lucide("X", size = 16.dp, color = W.zinc600)
        }
    }

    // Search.
    if (openTopic == null) {
        // The remembered interaction source ties the field's focus to the border colour, which
        // turns amber while the field is focused.
        val interaction = remember { MutableInteractionSource() }
        val focused by interaction.collectIsFocusedAsState()
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                .surface(
                    W.white(0.04f),
                    if (focused) a(W.amber400, 0.4f) else W.white(0.08f),
                    R12,
                ).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide("Search", size = 14.dp, color = W.zinc600)
            Box(Modifier.weight(1f).padding(10.dp)) {
                // BasicTextField has no placeholder of its own, so the hint is drawn underneath it
                // in the same Box and only while the query is empty.
                if (query.isEmpty()) T("Try \"captions are wrong\" or \"watermark\"…", 12.5f, W.zinc600, maxLines = 1)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it; openTopic = null },
                    singleLine = true,
                    textStyle = TextStyle(color = W.white, fontSize = 12.5.sp, fontFamily = Fonts.geist),
                    cursorBrush = SolidColor(W.amber400),
                    interactionSource = interaction,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (query.isNotEmpty()) {
                // Clearing the query drops below the search threshold and returns the body to
                // browse mode.
                Box(Modifier.press(onClick = { query = "" }).padding(2.dp)) {
                    Lucide("X", size = 12.dp, color = W.zinc600)
                }
            }
        }
    }

    // Body.
    Column(
        Modifier.fillMaxWidth().weight(1f).verticalScroll(remember(openTopic?.id) { ScrollState(0) })
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
    ) {
        // The body's scroll state is recreated whenever the open topic's id changes, so each topic
        // and the return to the list start at the top. This local copy exists because the
        // delegated openTopic property cannot be smart-cast to non-null.
        val topic = openTopic
        when {
            topic != null -> {
                T(topic.title, 15f, W.white, Wt.bold, Modifier.padding(bottom = 12.dp), leading = 1.375f)
                Blocks(topic.blocks)
            }
            // An open topic takes precedence over search, so the query is kept while a topic is
            // open and back returns to the same results.
            searching -> {
                // Results are cached per exact query string, so adding a space re-runs the search
                // even though the trimmed text is unchanged.
                val results = remember(query) { HelpTopics.search(query) }
                if (results.isEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The message echoes the trimmed query, not the raw field text.
                        T("Nothing matches “${query.trim()}”.", 12.5f, W.zinc500, align = TextAlign.Center)
                        T(
                            "Try different words, or email us. The address is below.",
                            11f,
                            W.zinc600,
                            modifier = Modifier.padding(top = 6.dp),
                            align = TextAlign.Center,
                        )
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Tapping a result sets the open topic, which hides the search field and
                        // swaps the body to that topic.
                        results.forEach { t -> TopicRow(t) { openTopic = t } }
                    }
                }
            }
            else -> {
                // Browse mode, grouped by category, ordered by context.
                val order = ORDER[context] ?: ORDER.getValue("editor")
                // An unknown context falls back to the editor order; "dashboard" leads with START
                // instead of EDIT. A category that is absent from the chosen list does not appear
                // in browse mode.
                order.forEach { cat ->
                    val topics = HelpTopics.all.filter { it.category == cat }
                    // return@forEach skips only this category, so an empty category leaves no
                    // header behind.
                    if (topics.isEmpty()) return@forEach
                    Column(Modifier.padding(bottom = 16.dp)) {
                        T(
                            cat.label,
                            10f,
                            W.zinc600,
                            Wt.bold,
                            Modifier.padding(start = 4.dp, end = 4.dp, bottom = 6.dp),
                            tracking = Track.widest,
                            upper = true,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The browse list opens a topic the same way as a search result, so
                            // the back behaviour is the same in both views.
                            topics.forEach { t -> TopicRow(t) { openTopic = t } }
                        }
                    }
                }
            }
        }
    }

    // Footer: replay the tour and email support.
    Row(
        Modifier.fillMaxWidth().hairline(top = true, color = W.white(0.06f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The replay button appears only when a callback is supplied. The email button is always
        // shown.
        if (onReplayTour != null) {
            // onClose runs before onReplayTour, so the sheet starts closing before the tour
            // begins.
            Row(
                Modifier.surface(a(W.amber500, 0.15f), a(W.amber400, 0.25f), R12)
                    .press(shape = R12, onClick = { onClose(); onReplayTour() })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Lucide("Play", size = 12.dp, color = W.amber300)
                T("Replay the tour", 11f, W.amber300, Wt.semibold)
            }
        }
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.press(shape = R12, onClick = { mail(ctx) }).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Lucide("Mail", size = 12.dp, color = W.zinc500)
            T("Email", 11f, W.zinc500, Wt.medium)
        }
    }
}

/**
 * Draws one full-width tappable row with a title and a chevron, and is shared by search results
 * and the browse list.
 */
@Composable
private fun TopicRow(topic: HelpTopic, onOpen: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().surface(W.white(0.02f), null, R12)
            .press(pressedBg = W.white(0.06f), shape = R12, onClick = onOpen).padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weighted title takes the remaining width and wraps, keeping the chevron pinned at
        // the end.
        T(topic.title, 12.5f, W.zinc300, Wt.medium, Modifier.weight(1f), leading = 1.375f)
        Lucide("ChevronRight", size = 14.dp, color = W.zinc700)
    }
}

// Renders a topic's content blocks.
@Composable
private fun Blocks(blocks: List<HelpBlock>) {
    // Blocks adds 12 dp between consecutive blocks. It is called both for a topic's top level and
    // for each half of a Platform block.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        blocks.forEach { b -> Block(b) }
    }
}

@Composable
private fun Block(b: HelpBlock) {
    // The branch is chosen by the block's runtime subtype, and each subtype gets its own text size
    // and colour.
    when (b) {
        is HelpBlock.P -> T(b.text, 12.5f, W.zinc400, leading = 1.625f)
        is HelpBlock.Steps -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Step badges count from one: index 0 shows "1" and index 2 shows "3".
            b.items.forEachIndexed { i, s ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The 1 dp top offset lines the 18 dp badge up with the first line of the step
                    // text, which may wrap under it.
                    Box(
                        Modifier.padding(top = 1.dp).size(18.dp).surface(a(W.amber500, 0.15f), a(W.amber400, 0.25f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { T("${i + 1}", 10f, W.amber300, Wt.bold, leading = 1f) }
                    T(s, 12.5f, W.zinc300, modifier = Modifier.weight(1f), leading = 1.625f)
                }
            }
        }
        is HelpBlock.Note -> T(
            b.text, 11.5f, a(W.amber200, 0.8f),
            modifier = Modifier.fillMaxWidth().surface(a(W.amber500, 0.06f), a(W.amber400, 0.15f), R12).padding(horizontal = 12.dp, vertical = 10.dp),
            leading = 1.625f,
        )
        is HelpBlock.Kbd -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The key combination sits in a small bordered chip, with its label taking the rest of
            // the row.
            Box(
                Modifier.surface(W.white(0.06f), W.white(0.15f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
            ) { T(b.combo, 10.5f, W.zinc200, Wt.semibold) }
            T(b.label, 12f, W.zinc400, modifier = Modifier.weight(1f))
        }
        is HelpBlock.Platform -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Blocks(b.mobile)
            Column(
                Modifier.fillMaxWidth().surface(W.white(0.015f), W.white(0.06f), R12).padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                T("On desktop", 10f, W.zinc600, Wt.bold, Modifier.padding(bottom = 8.dp), tracking = Track.widest, upper = true)
                Blocks(b.desktop)
            }
        }
    }
}
