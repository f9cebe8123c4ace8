/*
 * Builds the captions font picker as one scrolling Compose column with sections for builtin fonts,
 * a filterable Google-fonts list and custom fonts, plus a note while a font is chosen. It first
 * finds which Indic scripts occur in the transcript words by testing each character code against
 * SCRIPT_RANGES. That script list then drives the builtin sample lines, the chip order, the sort
 * order of the Google list and the note about scripts the chosen font lacks. Query and filter live
 * in remembered state, and the filter, pending and error holders are handed to FontItem so each
 * row can read and write them. A choice leaves the panel only through onSelect.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.fonts.FontList
import com.rentaro.render.captions.style.UserFonts
import kotlinx.coroutines.launch

/** Unicode block of each Indic script that can be detected in the captions. */
private val SCRIPT_RANGES = mapOf(
    "devanagari" to 0x0900..0x097F,
    "bengali" to 0x0980..0x09FF,
    "gurmukhi" to 0x0A00..0x0A7F,
    "gujarati" to 0x0A80..0x0AFF,
    "oriya" to 0x0B00..0x0B7F,
    "tamil" to 0x0B80..0x0BFF,
    "telugu" to 0x0C00..0x0C7F,
    "kannada" to 0x0C80..0x0CFF,
    "malayalam" to 0x0D00..0x0D7F,
)

/**
 * Uses the same keys as SCRIPT_RANGES and maps them to language names for the hint and note
 * sentences; callers use mapNotNull, so a key missing here is silently left out of the text.
 */
private val SCRIPT_NAMES = mapOf(
    "devanagari" to "Hindi / Marathi", "bengali" to "Bengali", "gurmukhi" to "Punjabi",
    "gujarati" to "Gujarati", "oriya" to "Odia", "tamil" to "Tamil",
    "telugu" to "Telugu", "kannada" to "Kannada", "malayalam" to "Malayalam",
)

/**
 * The captions font picker: builtin fonts, a searchable Google-fonts list and
 * custom fonts. [onSelect] receives null to fall back to the template's font.
 */
@Composable
fun FontsPanel(ctl: EditorController, current: String?, onSelect: (String?) -> Unit) {
    // The context and coroutine scope are not used here; they are only passed on to each FontItem.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A project with no transcript gives an empty list, so scripts is empty and the script hint,
    // the script-first chip order and the note's missing-letters sentence are all skipped.
    val words = ctl.project.transcript?.words.orEmpty()
    // Scripts that occur in the caption words.
    val scripts = remember(words.size) {
        // The order follows SCRIPT_RANGES because mapOf keeps insertion order. For example,
        // captions holding Tamil and Hindi words give ["devanagari", "tamil"]. All ranges lie in
        // the BMP, so testing single UTF-16 chars is enough.
        SCRIPT_RANGES.filter { (_, r) -> words.any { w -> w.text.any { it.code in r } } }.keys.toList()
    }

    var query by remember { mutableStateOf("") }
    // Filter, pending and error are kept as MutableState holders because FontItem receives the
    // holders themselves; filter and error are also delegated for local reads. "all" is the id of
    // the first chip.
    val filterState = remember { mutableStateOf("all") }
    var filter by filterState
    val pendingState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // ── Included ─────────────────────────────────────────────────────
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp)) {
            Head("Included")
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each builtin gets a row whose sample script comes from FontList.sampleScript,
                // given the scripts the builtin covers, the active filter and the caption scripts;
                // a null result means no sample line.
                UserFonts.BUILTINS.forEach { entry ->
                    // Poppins also covers Devanagari.
                    val usable = if (entry.name == "Poppins") listOf("devanagari") else emptyList()
                    val chosen = FontList.sampleScript(usable, filter, scripts)
                    // Tapping the builtin that is already selected sends null, which returns
                    // captions to the template's font.
                    FontRow(
                        label = entry.label,
                        family = FontFiles.composeFamily(entry.name),
                        selected = current == entry.name,
                        sample = chosen?.let { sampleOf(it) },
                        onClick = { onSelect(if (current == entry.name) null else entry.name) },
                    )
                }
            }
        }

        // ── Google fonts ─────────────────────────────────────────────────
        Column(
            Modifier.padding(top = 8.dp).topRule()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        ) {
            Head("Google fonts")
            // The hint is shown only when the captions contain at least one detected Indic script.
            if (scripts.isNotEmpty()) {
                val names = scripts.mapNotNull { SCRIPT_NAMES[it] }
                T(
                    "Your captions are in ${names.joinToString(" and ")}. The fonts with a " +
                        "${names.joinToString(" or ")} line under the name change every word. " +
                        "The others change English letters only.",
                    11f, W.zinc400,
                    modifier = Modifier.padding(bottom = 8.dp), leading = 1.375f,
                )
            }
            // Search
            Row(
                Modifier.fillMaxWidth().surface(W.white(0.05f), W.white(0.09f), r8)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Lucide("Search", 12.dp, W.zinc600)
                Box(Modifier.weight(1f).padding(start = 8.dp)) {
                    if (query.isEmpty()) T("Search fonts…", 12f, W.zinc600)
                    // The placeholder sits under the field in the same Box and is drawn only while
                    // the query is empty.
                    BasicTextField(
                        value = query, onValueChange = { query = it }, singleLine = true,
                        textStyle = TextStyle(color = W.zinc300, fontSize = 12.sp, fontFamily = Fonts.geist),
                        cursorBrush = SolidColor(W.amber400), modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Filter chips: Latin buckets, then every script, those in the captions first.
            val chips = listOf("all" to "All", "display" to "Display", "sans" to "Sans",
                "serif" to "Serif", "mono" to "Mono", "hand" to "Script") +
                (scripts + FontFiles.SCRIPTS.map { it.first }.filter { it !in scripts })
                    .map { it to FontFiles.SCRIPTS.first { s -> s.first == it }.second }
            // Chips are the six Latin ids followed by every FontFiles.SCRIPTS entry, with caption
            // scripts first and the rest in table order. Labels come from FontFiles.SCRIPTS via
            // first, so every detectable script key must have an entry there.
            FlowRow(
                Modifier.padding(top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                chips.forEach { (id, label) ->
                    val on = filter == id
                    // Tapping a chip always sets it as the filter; tapping the active chip again
                    // keeps it active rather than clearing it.
                    Box(
                        Modifier.clip(r6).background(if (on) W.amber500.a(0.2f) else W.white(0.04f))
                            .border(1.dp, if (on) W.amber400.a(0.3f) else W.white(0.07f), r6)
                            .press(shape = r6) { filter = id }.padding(horizontal = 8.dp, vertical = 2.dp),
                    ) { T(label, 10f, if (on) W.amber300 else W.zinc500, Wt.medium) }
                }
            }

            // This composable never writes error itself; it shows whatever FontItem stores through
            // errorState.
            error?.let { T(it, 11f, W.red400, modifier = Modifier.padding(bottom = 6.dp)) }

            // sortedByDescending on a Boolean puts true first, and the sort is stable, so GOOGLE
            // order holds within each group. For example, with Tamil captions, fonts whose scripts
            // contain "tamil" come before all others.
            val list = FontFiles.GOOGLE.filter {
                FontList.shows(it.name, it.category, it.scriptOnly, it.scripts, filter, query, scripts)
            }.sortedByDescending { f -> f.scripts.any { it in scripts } }
            if (list.isEmpty()) {
                T("No fonts match", 11f, W.zinc700,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), align = TextAlign.Center)
            } else {
                // The max height gives the LazyColumn a bounded height inside the verticalScroll
                // parent. Compose rejects an unbounded lazy list nested in a scroll in the same
                // direction.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Keying by name keeps each row's state with its font when the filter or query
                    // reorders the list; names must be unique, because duplicate keys throw.
                    items(list.size, key = { list[it].name }) { i ->
                        FontItem(i, list, scripts, ctx, current, onSelect, scope, filterState, pendingState, errorState)
                    }
                }
            }

        }

        // ── Custom fonts ─────────────────────────────────────────────────
        Column(
            Modifier.padding(top = 4.dp).topRule()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        ) {
            CustomFontsBlock(current, onSelect)
        }

        // The note appears only while some font overrides the template's font.
        if (current != null) {
            // Override note
            Row(
                Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp).fillMaxWidth()
                    .surface(W.amber500.a(0.06f), W.amber400.a(0.2f), r12)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Lucide("Type", 14.dp, W.amber400)
                // Caption scripts that the chosen font has no letters for.
                val builtin = UserFonts.BUILTINS.firstOrNull { it.name == current }
                val google = FontFiles.GOOGLE.firstOrNull { it.name == current }
                // For example, with Devanagari and Tamil captions, Poppins gates ["tamil"] and a
                // Google font listing only "tamil" gates ["devanagari"]. A custom font matches
                // neither lookup, so it gets no missing-letters sentence.
                val gatedScripts = when {
                    builtin != null -> scripts.filterNot { builtin.name == "Poppins" && it == "devanagari" }
                    google != null -> scripts.filterNot { it in google.scripts }
                    else -> emptyList()
                }
                // The remember is keyed on the font name and on list equality of gatedScripts, so
                // the string is rebuilt only when either changes.
                val note = remember(current, gatedScripts) {
                    buildAnnotatedString {
                        pushStyle(SpanStyle(fontWeight = Wt.semibold))
                        append(current); pop()
                        append(" will override the style's default font in captions and export.")
                        if (gatedScripts.isNotEmpty()) {
                            val names = gatedScripts.mapNotNull { SCRIPT_NAMES[it] }
                            // Tabs are the chip labels for the gated scripts, so the sentence
                            // names the chips the user can tap to find a covering font.
                            val tabs = gatedScripts.mapNotNull { s -> FontFiles.SCRIPTS.firstOrNull { it.first == s }?.second }
                            append(" It has no ${names.joinToString(" or ")} letters, so those " +
                                "words keep the template's font. Pick one under " +
                                "${tabs.joinToString(" or ")} in Google Fonts to change them.")
                        }
                    }
                }
                BasicText(
                    note,
                    style = TextStyle(color = W.amber300, fontSize = 11.sp, fontFamily = Fonts.geist,
                        lineHeight = 15.125f.sp),
                )
            }
        }
    }
}

@Composable
private fun Head(text: String) {
    // Keeps the three section headings in one shared style.
    T(text, 10f, W.zinc600, modifier = Modifier.padding(bottom = 8.dp), tracking = Track.widest, upper = true)
}

/** Draws a one-dp rule along the top edge. */
private fun Modifier.topRule(): Modifier = drawBehind {
    // The 1dp height is converted to pixels, and the rect is drawn at the top-left under the
    // content. Callers apply padding(top) before topRule, so the gap sits above the rule and the
    // inner padding below it.
    drawRect(W.white(0.05f), Offset.Zero, Size(size.width, 1.dp.toPx()))
}

/**
 * One font row. A non-null [family] renders [label] and [sample] in that face;
 * otherwise Geist is used.
 */
@Composable
internal fun FontRow(
    label: String, family: FontFamily?, selected: Boolean, sample: String? = null,
    loading: Boolean = false, google: Boolean = false, onClick: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().clip(r12)
        .background(if (selected) W.amber400.a(0.08f) else W.white(0.02f))
        .border(1.dp, if (selected) W.amber400.a(0.5f) else W.white(0.07f), r12)
        .press(shape = r12, onClick = onClick).padding(12.dp, 8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // weight(1f) gives the text column all remaining width, so the spinner or check mark sits at
    // the row's end.
    Column(Modifier.weight(1f)) {
        // Color order is selected, then Google row, then default; weight is normal only for Google
        // rows.
        Text(label, maxLines = 1, style = TextStyle(
            color = if (selected) W.white else if (google) W.zinc200 else W.zinc300,
            fontSize = 14.sp,
            fontWeight = if (google) Wt.normal else Wt.medium,
            fontFamily = family ?: Fonts.geist,
        ))
        // The sample shares the label's face, so it previews how that font renders the script.
        if (sample != null) Text(sample, maxLines = 1, style = TextStyle(
            color = W.zinc400, fontSize = 12.sp, fontFamily = family ?: Fonts.geist,
        ))
    }
    when {
        // Loading takes precedence, so a selected row that is still loading shows the spinner and
        // not the check mark.
        loading -> CircularProgressIndicator(Modifier.size(14.dp), color = W.amber400, strokeWidth = 2.dp)
        selected -> Lucide("Check", 14.dp, W.amber400)
    }
}

/**
 * Returns the sample text held as the third element of the FontFiles.SCRIPTS triple whose first
 * element matches, or null when the script has no entry.
 */
internal fun sampleOf(script: String): String? =
    FontFiles.SCRIPTS.firstOrNull { it.first == script }?.third
