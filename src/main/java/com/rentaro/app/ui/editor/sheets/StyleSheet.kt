/*
 * Renders the editor's style panel as a single lazy column: a header with scope chips and a tab
 * row, then the content of the active tab. StyleSheet builds one StyleBind from the controller and
 * uses its scope, kind, word and keys to decide which tabs are offered and what the header says.
 * Picks flow back through the controller: a tab choice goes to styleTab, a scope chip to
 * styleScopePick, and Reset to an edit through StyleEdits; the next recomposition then reads the
 * new values. While the sheet is shown it also owns the font-ready callback, and it follows scroll
 * requests posted on StyleDebug.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.StyleTab
import com.rentaro.app.ui.editor.style.AnimationTab
import com.rentaro.app.ui.editor.style.FontFiles
import com.rentaro.app.ui.editor.style.ProjectTab
import com.rentaro.app.ui.editor.style.StyleBind
import com.rentaro.app.ui.editor.style.StyleDebug
import com.rentaro.app.ui.editor.style.TextTab
import com.rentaro.app.ui.editor.style.TilePreviews
import com.rentaro.app.ui.editor.style.WordAnimation
import com.rentaro.app.ui.editor.style.WordInspector
import com.rentaro.app.ui.editor.style.rememberTemplatesUi
import com.rentaro.app.ui.editor.style.templatesItems
import com.rentaro.app.ui.editor.touch.OverflowArrows
import com.rentaro.core.edit.StyleEdits

// The style sheet: scope chips, a tab row and the content of the active tab.
// Which tabs are offered depends on what is selected (all captions, one or
// more captions, or a single word).

// ── tab labels ─────────────────────────────────────────────────────────────
private val TAB_LABEL: Map<StyleTab, String> = mapOf(
    StyleTab.TEMPLATES to "Templates",
    StyleTab.TEXT to "Text",
    StyleTab.ANIMATION to "Animation",
    StyleTab.PROJECT to "Project",
)

@Composable
fun StyleSheet(controller: EditorController) {
    // Keyed on the controller, so the same StyleBind is reused across recompositions and a new one
    // is built only when a different controller is passed.
    val bind = remember(controller) { StyleBind(controller) }

    // Fonts arrive asynchronously; refresh the layers whenever one is ready.
    DisposableEffect(controller) {
        // FontFiles holds a single onReady callback, so the one already there is saved here and
        // put back on dispose; otherwise leaving the sheet would keep refreshing this controller's
        // layers.
        val prev = FontFiles.onReady
        FontFiles.onReady = { controller.refreshLayers() }
        onDispose { FontFiles.onReady = prev }
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once when the sheet leaves composition, not on every
        // recomposition.
        onDispose { TilePreviews.releaseAll() }
    }

    // ── which tabs are available depends on WHAT you selected ───────────────
    val isWordScope = bind.scope == "word" && bind.word != null
    // The order of the branches matters: a "word" scope with a null word is not treated as word
    // scope and falls to the kind check, so it gets three tabs. PROJECT is offered only when kind
    // is "none".
    val list: List<StyleTab> = when {
        isWordScope -> listOf(StyleTab.TEXT, StyleTab.ANIMATION)
        bind.kind != "none" -> listOf(StyleTab.TEMPLATES, StyleTab.TEXT, StyleTab.ANIMATION)
        else -> listOf(
            StyleTab.TEMPLATES, StyleTab.TEXT, StyleTab.ANIMATION,
            StyleTab.PROJECT,
        )
    }

    // The controller's tab if it is offered here, else the default for the scope.
    val initialTab = if (isWordScope) StyleTab.TEXT else StyleTab.TEMPLATES
    // The controller's choice is filtered, not overwritten. For example, with styleTab set to
    // PROJECT and a caption selected, PROJECT is not in the list, so TEMPLATES is shown. styleTab
    // stays PROJECT, so clearing the selection shows PROJECT again.
    val tab: StyleTab = controller.styleTab?.takeIf { it in list } ?: initialTab

    // Shared by the LazyColumn and both debug effects, which scroll it by hand.
    val state = rememberLazyListState()
    val ui = rememberTemplatesUi()

    // Debug: scroll a requested section into view, offset by a fixed 288.75 px.
    LaunchedEffect(StyleDebug.scrollToSection) {
        // The effect restarts whenever the request counter changes, and only positive values
        // scroll.
        if (StyleDebug.scrollToSection > 0) {
            val h = StyleDebug
            // coerceAtLeast(0f) means this never scrolls upward. For example, with sectionRootY
            // 900 and viewportRootY 200 it scrolls by 900 − 200 − 288.75 = 411.25 px, and a
            // section already above that line gives 0.
            state.animateScrollBy((h.sectionRootY - h.viewportRootY - 288.75f).coerceAtLeast(0f))
        }
    }

    // Debug: scroll by a requested pixel amount.
    LaunchedEffect(StyleDebug.scrollByReq) {
        if (StyleDebug.scrollByReq > 0) {
            // Animates over 500 ms with a tween instead of the default spring, so the motion lasts
            // the same time for any distance.
            state.animateScrollBy(StyleDebug.scrollByPx.toFloat(), tween(500))
        }
    }

    // While debug sections are open, report the sheet's root-relative top.
    val rootModifier = if (StyleDebug.openSections.isEmpty()) Modifier
        else Modifier.onGloballyPositionedRoot { StyleDebug.viewportRootY = it }
    // rootModifier adds the position callback only while StyleDebug.openSections is non-empty;
    // otherwise it adds nothing.
    LazyColumn(
        Modifier.fillMaxSize().background(W.styleSheet).then(rootModifier),
        state = state,
    ) {
        // ── scope chips and tab row ────────────────────────────────────────
        item(key = "style_head") {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                    .padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ScopeChips(controller, bind)
                // The row is skipped for a one-tab list; each list built above has two or more
                // entries, so it is shown in every case here.
                if (list.size > 1) {
                    TabRow(list, tab) { controller.styleTab = it }
                }
            }
        }

        // ── the active tab's content ───────────────────────────────────────
        if (tab == StyleTab.TEMPLATES) {
            // templatesItems is called inside the LazyColumn content, so it adds its own items
            // directly to this list instead of being wrapped in one item. The 12.dp matches the
            // header's horizontal padding.
            templatesItems(controller, bind, ui, 12.dp)
        } else {
            // The key includes the tab, so switching tabs gives a new item key instead of reusing
            // the previous tab's item.
            item(key = "style_tab_$tab") {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                        .padding(top = 8.dp, bottom = 4.dp),
                ) {
                    // TEMPLATES never reaches this branch because it is handled above; the else
                    // only makes the when exhaustive.
                    when (tab) {
                        StyleTab.TEXT -> {
                            if (isWordScope) {
                                WordInspector(controller, bind)
                            } else {
                                TextTab(controller, bind)
                            }
                        }
                        StyleTab.ANIMATION -> {
                            if (isWordScope) {
                                WordAnimation(bind)
                            } else {
                                AnimationTab(bind)
                            }
                        }
                        StyleTab.PROJECT -> ProjectTab(controller)
                        else -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Horizontally scrollable tab row with a hairline along the bottom, an amber
 * underline under the active tab and overflow arrows at the edges.
 */
@Composable
private fun TabRow(list: List<StyleTab>, tab: StyleTab, onPick: (StyleTab) -> Unit) {
    // Shared by the Row's horizontalScroll and OverflowArrows, which reads it to decide which edge
    // arrows to show.
    val xScroll = rememberScrollState()
    Box(Modifier.fillMaxWidth()) {
        // drawBehind comes before horizontalScroll, so the hairline is drawn in the fixed viewport
        // and does not scroll with the tabs. The −4dp offset and the 4dp padding cancel for the
        // content, and the line is drawn 8dp wider than the row.
        Row(
            Modifier.fillMaxWidth().offset(x = (-4).dp).drawBehind {
                // 1dp hairline along the bottom edge
                drawRect(
                    W.white(0.07f),
                    Offset(0f, size.height - 1.dp.toPx()),
                    Size(size.width + 8.dp.toPx(), 1.dp.toPx()),
                )
            }
                .horizontalScroll(xScroll)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (t in list) {
                val on = t == tab
                Box(
                    Modifier.press(pressScale = 1f, onClick = { onPick(t) })
                        .drawBehind {
                            // underline of the active tab, inset 6dp on each side
                            if (on) {
                                // For a 60dp-wide tab the underline is 48dp long, starting at x =
                                // 6dp. It begins 1dp above the bottom and is 2dp tall, so it
                                // straddles the bottom edge where the hairline is drawn.
                                drawRoundRect(
                                    W.amber400,
                                    Offset(6.dp.toPx(), size.height - 1.dp.toPx()),
                                    Size(size.width - 12.dp.toPx(), 2.dp.toPx()),
                                    CornerRadius(1.dp.toPx()),
                                )
                            }
                        }
                        .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 8.dp),
                ) {
                    // getValue throws for a tab with no label; every tab placed in the lists above
                    // has an entry in TAB_LABEL.
                    T(
                        TAB_LABEL.getValue(t), 12f,
                        if (on) W.white else W.zinc500,
                        Wt.semibold, maxLines = 1,
                    )
                }
            }
        }
        OverflowArrows(xScroll)
    }
}

/**
 * Scope chips, shown only when there's a choice, followed by a line saying what
 * the style applies to and, when the selection has its own style, a Reset link.
 */
@Composable
private fun ScopeChips(controller: EditorController, bind: StyleBind) {
    // A one-based caption number taken from the first selected line index; for example, lineIdx
    // [4, 7] gives 5. It is null when lineIdx is empty.
    val one = bind.lineIdx.firstOrNull()?.plus(1)

    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (bind.scopes.size > 1) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (s in bind.scopes) {
                    val on = s == bind.scope
                    // Any scope other than "word" or "caption" is labelled "All captions". The
                    // caption chip switches to the plural only when kind is "caption" and more
                    // than one key is selected.
                    val txt = when {
                        s == "word" -> "This word"
                        s == "caption" -> if (bind.kind == "caption" && bind.keys.size > 1) "These captions" else "This caption"
                        else -> "All captions"
                    }
                    val shp = r6
                    // weight(1f) splits the row evenly among the chips. Clipping comes before
                    // background and press so that the fill and the press ripple follow the r6
                    // shape, and the padding is applied last so the whole chip can be tapped.
                    val chipBox = Modifier
                        .weight(1f)
                        .clip(shp)
                        .background(if (on) W.amber400.a(0.15f) else Color.Transparent)
                        .border(1.dp, if (on) W.amber400.a(0.5f) else W.white(0.08f), shp)
                        .press(shape = shp, onClick = {
                                controller.styleScopePick = bind.kind to s
                            })
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                    Box(chipBox, contentAlignment = Alignment.Center) {
                        T(
                            txt, 12f,
                            if (on) W.amber200 else W.zinc400,
                            Wt.semibold, maxLines = 1,
                        )
                    }
                }
            }
        }

        val word = bind.word
        // The checks run in order: kind "none" wins over any scope. The final branch covers "word"
        // and any unknown scope, where a null word is quoted as an empty pair of quotes.
        val what = when {
            bind.kind == "none" ->
                "Applies to: every caption. Click a caption on the video to style just one."
            bind.scope == "all" -> "Applies to: every caption."
            bind.scope == "caption" -> when {
                bind.keys.size > 1 -> "Applies to: these ${bind.keys.size} captions only."
                one == null -> "Applies to: this caption only."
                else -> "Applies to: caption $one only."
            }
            else -> "Applies to: the word ${quote(word?.text)} only."
        }
        // Reset is offered only when something is selected and StyleEdits reports that those keys
        // have their own style. The text is dimmed further when nothing is selected.
        val any = bind.kind != "none" && StyleEdits.hasOwnStyle(controller.project, bind.keys)
        val allc = bind.kind == "none"
        val zinc = if (allc) W.zinc500 else W.zinc400

        // The "Reset" link is an annotated span inside the same text.
        val annotated = remember(what, any) {
            buildAnnotatedString {
                append(what)
                if (any) {
                    append(" ")
                    // The "reset" tag is the one the click handler below looks for; the span
                    // covers only the word "Reset", not the space before it.
                    pushStringAnnotation(tag = "reset", annotation = "reset")
                    withStyle(SpanStyle(color = W.amber300, fontWeight = Wt.semibold)) { append("Reset") }
                    pop()
                }
            }
        }
        // onClick receives the tapped character offset. Querying annotations over [off, off] finds
        // the Reset span only if that character lies inside it, so taps on the explanatory text do
        // nothing.
        ClickableText(
            text = annotated,
            style = TextStyle(
                color = zinc, fontSize = 11.sp, fontFamily = Fonts.geist,
                lineHeight = 15.125f.sp /* 11×1.375 */,
            ),
            onClick = { off ->
                if (annotated.getStringAnnotations("reset", off, off).firstOrNull() != null) {
                    // Resets the style of the selected captions through controller.edit, which
                    // passes the current project to the lambda.
                    controller.edit { p -> StyleEdits.resetCaptions(p, bind.keys) }
                }
            },
        )
    }
}

// Quote a word for the copy: whitespace collapsed, cut to `max` chars with "…".
fun quote(text: String?, max: Int = 18): String {
    // Any run of whitespace, including newlines, becomes one space: "hello   big\nworld" gives
    // "hello big world".
    val clean = (text ?: "").replace(Regex("\\s+"), " ").trim()
    // Longer text keeps max − 1 characters, drops trailing spaces and appends an ellipsis, so the
    // result is at most max characters; with the default of 18, a 25-character word becomes 17
    // characters plus "…".
    val one = if (clean.length <= max) clean else clean.substring(0, max - 1).trimEnd() + "\u2026"
    // The text is always wrapped in curly quotes, even when it is empty.
    return "\u201c" + one + "\u201d"
}

// Reports the y position of the element in root coordinates.
private fun Modifier.onGloballyPositionedRoot(onPosition: (Float) -> Unit): Modifier =
    then(Modifier.onGloballyPositioned { onPosition(it.positionInRoot().y) })
