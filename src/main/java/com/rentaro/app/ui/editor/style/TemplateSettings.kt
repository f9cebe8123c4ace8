package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.edit.SlotWrites
import com.rentaro.render.captions.style.SlotFonts
import org.json.JSONArray
import com.rentaro.app.ui.editor.aiedit.KesarStyle

/**
 * Per-template settings panels: each template's own slots (fonts,
 * colours and options), read from and written to the style draft.
 */
object TemplateSettings {

    /** Templates that have a settings panel. */
    private val PORTED_SLOTS = setOf(
        "illusion", "editor_masala", "aura", "aura_helvetica",
        "scribble", "archives", "blockbuster", "interlock",
        "journal", "manifesto", "kesar",
    )

    /** Whether the template has a settings panel. */
    fun has(id: String): Boolean = id in PORTED_SLOTS

    // What each template's panel covers beyond fonts and colours,
    // appended to the intro line.
    private val BLURB = mapOf(
        "illusion" to ", and the glitch",
        "editor_masala" to ", and the persona",
        "archives" to ", and the handwritten marks",
        "scribble" to ", and the pen marks",
        "blockbuster" to ", and the two voices",
        "interlock" to ", and how the words fill the gaps",
        "journal" to ", and how the line arrives and leaves",
        "manifesto" to ", the layouts and how each caption arrives",
        "kesar" to ", the gradient, the icons, the layouts and the motion",
        "aura" to "",
        "aura_helvetica" to "",
    )

    // Manifesto: the arrangement ids with their labels.
    private val MF_ARR = listOf(
        "classic" to "Classic", "mirror" to "Mirror",
        "centre" to "Centre", "beside" to "Beside",
        "raised" to "Raised", "tilt" to "Tilt", "sweep" to "Sweep",
    )
    /**
     * Unlike MF_ARR, these pairs run label to stored value, the order SlotSelect expects; the
     * small words and the script both use this list, so changing it changes both Size rows.
     */
    private val MF_SIZE = listOf("Small" to "small", "Normal" to "normal", "Large" to "large")

    /**
     * Draws the intro line, then only the rows for the draft's template id; an id that no branch
     * matches leaves the column empty under the intro.
     */
    @Composable
    fun Panel(b: StyleBind) {
        val id = b.templateId
        // The blurb is appended straight after "template", so "illusion" reads "Fonts and colours
        // of this template, and the glitch." while aura and any id missing from BLURB end at
        // "template.".
        T(
            "Fonts and colours of this template${BLURB[id] ?: ""}.",
            10.5f,
            W.zinc400,
            modifier = Modifier.padding(bottom = 8.dp),
            leading = 1.375f,
        )
        // All template rows sit in this one column, so the 10dp gap applies between every row,
        // section title and hint alike.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (id) {
                "illusion" -> {
                    // SlotFont stores only a non-empty choice value under "font" and clears the
                    // slot for an empty one.
                    SlotFont(b, "Font", "font")
                    // The hex default is only what the field shows while "baseColor" is unset;
                    // nothing is written until the user picks.
                    SlotColor(b, "Word color", "baseColor", "#ffffff")
                    // The glitch colour defaults to the word colour.
                    SlotColor(b, "Glitch word", "emphColor",
                        b.slots["baseColor"] ?: "#ffffff")
                    // No default is passed, so the first option, "auto", counts as the default
                    // both for display and for the write.
                    SlotSelect(b, "Glitch", "glitchTarget",
                        listOf("On (hero word)" to "auto", "Off" to "off"))
                    SlotSelect(b, "Glitch style", "glitchStyle",
                        listOf("Random" to "random", "Flicker" to "flicker", "Blur" to "blur"))
                    // With no explicit default the first entry of IN_ANIMATION_CHOICES is treated
                    // as the default for this slot.
                    SlotSelect(b, "In animation", "inAnimation", SlotFonts.IN_ANIMATION_CHOICES)
                    Hint("The glitch lands on the emphasised (hero) word: emphasise a word in the timeline to choose which.")
                    // The second argument is called out in a lighter colour only if that exact
                    // text occurs in the hint.
                    Hint("In animation controls how words fly in. Pick No animation or a slide when the signature entrance runs long on short captions.",
                        "No animation")
                }
                "editor_masala" -> {
                    // The persona is a segmented control rather than a dropdown, but it writes
                    // through the same SlotWrites.stored path that SlotSelect uses.
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        RowLabel("Persona")
                        val modes = listOf("auto", "A", "B")
                        val names = listOf("Auto", "Script", "Punch")
                        // indexOf gives -1 for an unset or unknown stored mode, and
                        // coerceAtLeast(0) then shows Auto; a tap maps the segment index back
                        // through modes, so names and modes must stay in the same order.
                        SiteSegmented(names,
                            modes.indexOf(b.slots["personaMode"] ?: "auto").coerceAtLeast(0),
                            Modifier.weight(1f)) { i ->
                            b.slot("personaMode",
                                SlotWrites.stored(id, "personaMode", modes[i], "auto"), null)
                        }
                    }
                    // The Sub titles group the rows visually; each one after the first in a panel
                    // gets 4dp of top padding.
                    Sub("Context rows")
                    SlotFont(b, "Font", "contextFont")
                    SlotColor(b, "Color", "contextColor", "#ffffff")
                    Sub("Script hero (A)")
                    SlotFont(b, "Font", "heroAFont")
                    SlotColor(b, "Color", "heroAColor", "#ffffff")
                    Sub("Punch hero (B)")
                    SlotFont(b, "Font", "heroBFont")
                    SlotColor(b, "Color", "heroBColor", "#FFD700")
                    Sub("Motion")
                    SlotSelect(b, "In animation", "inAnimation", SlotFonts.IN_ANIMATION_CHOICES)
                    Hint("Pick No animation or a slide when the signature entrance runs long on short captions.",
                        "No animation")
                }
                "scribble" -> {
                    SlotFont(b, "Font", "font")
                    // Scribble keys its word colour as "noteColor", not "baseColor", so slot keys
                    // differ per template even for the same role.
                    SlotColor(b, "Word color", "noteColor", "#FDFAF3")
                    Sub("Highlighter")
                    SlotColor(b, "Marker", "markerColor", "#FFE042")
                    SlotColor(b, "Ink on it", "inkColor", "#241C12")
                    Sub("Pen circle")
                    SlotColor(b, "Pen", "penColor", "#FF5D5D")
                    Hint("A few strong words get the marker automatically. highlight words in the timeline to choose them yourself. The pen circle follows the word you emphasise.",
                        "highlight", "emphasise.")
                }
                "archives" -> {
                    SlotFont(b, "Font", "font")
                    SlotColor(b, "Ink", "inkColor", "#E1CDC2")
                    // The emphasis default follows the stored ink, so an unset emphasis shows
                    // whatever ink the user picked, falling back to the same hex as ink.
                    SlotColor(b, "Emphasis", "emphColor", b.slots["inkColor"] ?: "#E1CDC2")
                    Sub("Handwritten marks")
                    SlotToggle(b, "Underline", "showUnderline")
                    SlotToggle(b, "Scrawl in", "showScrawl")
                    Sub("Motion")
                    // An explicit "normal" default is passed, so the first BOIL_CHOICES entry is
                    // not assumed to be the default.
                    SlotSelect(b, "Boil", "boilAmount", SlotFonts.BOIL_CHOICES, "normal")
                    SlotSelect(b, "In animation", "inAnimation", SlotFonts.IN_ANIMATION_CHOICES)
                    Hint("Boil is how hard the letters redraw themselves each frame. The underline follows the word you emphasise in the timeline. With none set, the line stays plain.",
                        "Boil", "emphasise")
                }
                "manifesto" -> ManifestoRows(b)
                "blockbuster" -> {
                    Sub("Tier 1: the loud voice")
                    SlotFont(b, "Font", "condFont")
                    SlotColor(b, "Colour", "redColor", "#FA232D")
                    Sub("Tier 2: the script")
                    SlotFont(b, "Font", "scriptFont")
                    SlotColor(b, "Colour", "scriptColor", "#FFFFFF")
                    Sub("Finish")
                    // Glow and shadow share LEVEL_CHOICES, each with "normal" as its default.
                    SlotSelect(b, "Glow", "glowAmount", SlotFonts.LEVEL_CHOICES, "normal")
                    SlotSelect(b, "Drop shadow", "shadowAmount", SlotFonts.LEVEL_CHOICES, "normal")
                    SlotToggle(b, "Overlap tiers", "overlap")
                    Sub("Motion")
                    // SlotToggle defaults to true when no default is given, so Tracking shows On
                    // until "false" is stored.
                    SlotToggle(b, "Tracking", "tracking")
                    // Deliberately no emphasis here: the change of voice
                    // between tiers IS the emphasis.
                    Hint("The split is positional: the line runs in tier 1 until it would get too wide, then finishes in the script. There is deliberately no emphasis here: the change of voice is the emphasis.")
                }
                "interlock" -> {
                    Sub("The emphasised word")
                    SlotFont(b, "Font", "heroFont")
                    SlotColor(b, "Colour", "heroColor", "#F7F4EE")
                    SlotSelect(b, "Arrives", "inAnimation", SlotFonts.IN_ANIMATION_CHOICES)
                    Sub("The rest of the line")
                    SlotFont(b, "Font", "capsFont")
                    SlotColor(b, "Colour", "capsColor", "#F7F4EE")
                    // The caps size default is "normal", the middle option, not the first.
                    SlotSelect(b, "Size", "capsSize",
                        listOf("Small" to "small", "Normal" to "normal", "Large" to "large"), "normal")
                    SlotSelect(b, "Tracking", "tracking",
                        listOf("Tight" to "tight", "Normal" to "normal", "Wide" to "wide"), "normal")
                    SlotSelect(b, "Comes up", "capsReveal", listOf(
                        "As spoken" to "spoken", "All together" to "together",
                        "Before the big word" to "before"), "spoken")
                    SlotToggle(b, "Uppercase", "uppercase")
                    Sub("Finish")
                    SlotToggle(b, "Fill the gaps", "nest")
                    SlotSelect(b, "Drop shadow", "shadowAmount", SlotFonts.LEVEL_CHOICES, "normal")
                    Hint("Emphasise a word and it becomes the large italic, with the rest of the line placed in the space its letterforms leave. With no emphasis the line sets as a plain caption.",
                        "large italic", "no emphasis")
                }
                "journal" -> {
                    // first = true drops the Sub's top padding, since this is the panel's opening
                    // section.
                    Sub("The hand", first = true)
                    SlotFont(b, "Font", "font")
                    SlotColor(b, "Colour", "color", "#FFFFFF")
                    SlotSelect(b, "Weight", "weight",
                        listOf("Regular" to "regular", "Medium" to "medium", "Bold" to "bold"), "medium")
                    // Unlike the other toggles, Journal's uppercase defaults to off.
                    SlotToggle(b, "Uppercase", "uppercase", false)
                    Sub("Coming in")
                    SlotSelect(b, "Focus", "entrance",
                        listOf("Soft" to "soft", "Normal" to "normal", "Strong" to "strong"), "normal")
                    Hint("Each word arrives on the beat it is spoken, blurred and a touch small, then resolves and grows into place.")
                    Sub("Going out")
                    SlotColor(b, "Turns to", "exitColor", "#E8202A")
                    SlotSelect(b, "Leaves", "exitOrder",
                        listOf("Word by word" to "sequence", "All at once" to "together"), "sequence")
                    // The spacing row shows only while words leave in sequence, which includes the
                    // unset case because "sequence" is the fallback. Hiding the row leaves any
                    // stored "sweep" value as it is.
                    if ((b.slots["exitOrder"] ?: "sequence") == "sequence") {
                        SlotSelect(b, "Word spacing", "sweep",
                            listOf("Tight" to "tight", "Normal" to "normal", "Wide" to "wide"), "normal")
                    }
                    SlotSelect(b, "How slowly", "exitLead",
                        listOf("Quick" to "short", "Normal" to "normal", "Slow" to "long"), "normal")
                    // Both called-out phrases occur verbatim in the hint, so both get the lighter
                    // colour.
                    Hint("Word by word, each word leaves behind the one to its left. Word spacing sets how far behind. The line eases to Turns to and then fades: the colour always finishes arriving before the fade starts, so you see it.",
                        "Word spacing", "Turns to")
                    Sub("Finish")
                    SlotSelect(b, "Drop shadow", "shadowAmount", SlotFonts.LEVEL_CHOICES, "normal")
                }
                "kesar" -> KesarStyle(b.ctl)
                "aura", "aura_helvetica" -> {
                    SlotFont(b, "Feature font", "cursiveFont")
                    SlotFont(b, "Key font", "boldFont")
                    SlotFont(b, "Support font", "supportFont")
                    SlotColor(b, "Word color", "baseColor", "#ffffff")
                    SlotColor(b, "Accent", "accentColor", "#F5D300")
                    Sub("Motion")
                    SlotSelect(b, "In animation", "inAnimation", SlotFonts.IN_ANIMATION_CHOICES)
                    Hint("Pick No animation or a slide when the signature entrance runs long on short captions.",
                        "No animation")
                }
                else -> {}
            }
        }
    }

    // Manifesto: the layouts, the big word, the small words, the script
    // and the motion.
    @Composable
    private fun ManifestoRows(b: StyleBind) {
        // Passing true as first drops the top padding, because Layouts opens the Manifesto panel.
        Sub("Layouts", true)
        // Read before the Variety row so the chip block below follows the stored value. "classic"
        // hides the arrangement chips and the random draw.
        val variety = b.slots["variety"] ?: "mixed"
        SlotSelect(b, "Variety", "variety", listOf(
            "Everything" to "mixed",
            "Reference shapes" to "reference",
            "As the reference" to "classic",
        ), "mixed")

        // Which arrangements the draw picks from. Shown as chips because
        // more than one can be wanted at once; selecting all of them is
        // stored as null.
        if (variety != "classic") {
            // Stored arrangements mean "these"; missing or unreadable means "all".
            val current = b.slots["arrangements"]?.let { raw ->
                runCatching {
                    // Unreadable JSON throws inside runCatching, becomes null and so falls back to
                    // all arrangements.
                    val a = JSONArray(raw)
                    // Each entry is read as a string by index; the list is then filtered against
                    // MF_ARR.
                    List(a.length()) { i -> a.optString(i) }
                }.getOrNull()?.let { stored ->
                    MF_ARR.map { it.first }.filter { it in stored }.ifEmpty { listOf("classic") }
                }
            } ?: MF_ARR.map { it.first }
            // The label is top-aligned so it stays level with the first line of chips when the
            // FlowRow wraps.
            Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The fixed 88dp width keeps this label aligned with the other row labels and
                // leaves the rest of the row to the chips.
                T("Arrangements", 11f, W.zinc400,
                    modifier = Modifier.width(88.dp).padding(top = 4.dp),
                    maxLines = 1)
                // FlowRow wraps the seven chips onto more lines when the width runs out.
                FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Chips follow MF_ARR order, so the display order is fixed whatever order is
                    // stored.
                    for ((id, name) in MF_ARR) {
                        // current is always in MF_ARR order, with unknown ids dropped. For
                        // example, stored ["tilt","bogus","mirror"] reads as [mirror, tilt],
                        // stored [] reads as [classic], and a missing slot reads as all seven.
                        val on = id in current
                        ToggleChip(name, on) {
                            // Adding appends to the end, so the stored order can differ from
                            // MF_ARR. That is harmless because reading reorders it.
                            val next = if (on) current - id else current + id
                            // Picking none would leave nothing to draw from,
                            // so it falls back to classic.
                            val stored = if (next.size == MF_ARR.size) null
                                else JSONArray(next.ifEmpty { listOf("classic") }).toString()
                            // Writing replaces the whole list each time; individual entries are
                            // never patched.
                            b.slot("arrangements", stored, null)
                        }
                    }
                }
            }

            // The random draw row only exists while variety is not "classic", alongside the chips.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RowLabel("Random draw")
                // Each draw bumps the stored seed; reset clears it.
                val seed = b.slots["shuffle"]?.toDoubleOrNull()?.toInt() ?: 0
                // Each press writes seed + 1, so from an unset slot the first press stores "1",
                // then "2", and so on.
                Box(Modifier
                    .surface(W.white(0.06f), W.white(0.1f), R6)
                    .press(shape = R6) { b.slot("shuffle", (seed + 1).toString(), null) }
                    .padding(horizontal = 10.dp, vertical = 4.dp)) {
                    T("Draw again", 11f, W.white, Wt.semibold)
                }
                // The reset button is given whether the seed is above zero, and its action clears
                // the slot, which reads back as 0.
                ResetBtn(seed > 0) { b.slot("shuffle", null, null) }
            }
        }

        // MF_ARR pairs are swapped to label-to-id here because SlotSelect takes label first.
        // "Shuffled" stores "auto" and is the default.
        SlotSelect(b, "Arrangement", "arrangement",
            listOf("Shuffled" to "auto") + MF_ARR.map { (id, name) -> name to id }, "auto")
        // All three called-out phrases appear in the hint text, so each one is coloured.
        Hint("Every caption gets a random layout that suits its words, in the next arrangement of a shuffled order, so neighbours never match. Draw again re-rolls the whole video. Set an Arrangement with captions selected to fix it for those captions only. Emphasise a word to make it the big word; mark it Script word for the red script.",
            "Draw again", "Arrangement", "Script word")

        Sub("The big word")
        SlotFont(b, "Font", "heroFont")
        SlotColor(b, "Colour", "heroColor", "#FFFFFF")
        // The case labels are shown as written ("CAPS", "lower"), while the stored values are
        // "upper" and "lower".
        SlotSelect(b, "Case", "heroCase", listOf(
            "Auto" to "auto", "CAPS" to "upper", "lower" to "lower",
            "As said" to "spoken",
        ), "auto")
        // The default weight is the last option, "black", so an unset slot shows Black.
        SlotSelect(b, "Weight", "heroWeight", listOf(
            "Bold" to "bold", "Heavy" to "heavy", "Black" to "black",
        ), "black")
        SlotSelect(b, "Spacing", "heroTracking", listOf(
            "Tight" to "tight", "Normal" to "normal", "Wide" to "wide",
        ), "tight")

        // Small words have no font row here, only colour, size and weight.
        Sub("Small words")
        SlotColor(b, "Colour", "smallColor", "#FFFFFF")
        SlotSelect(b, "Size", "smallSize", MF_SIZE, "normal")
        SlotSelect(b, "Weight", "smallWeight", listOf(
            "Medium" to "medium", "Bold" to "bold", "Black" to "black",
        ), "bold")

        Sub("The script")
        // Only the script faces are offered here, after the default.
        val scripts = SlotFonts.CHOICES.filter { c ->
            listOf("GreatVibes", "KaushanScript", "LobsterTwoItalic",
                "\"Caveat\",\"Segoe Print", "Playfair Display\", \"InstrumentSerifItalic",
                "\"InstrumentSerifItalic\", \"Playfair").any { c.value.contains(it) }
        }
        // An unset script font reads as the empty string, which selects the default entry below.
        val cur = b.slots["scriptFont"] ?: ""
        // Index 0 is the default label, so every script's popup index is its position in scripts
        // plus one.
        val scriptChoices = listOf("Luxurious Script (default)") + scripts.map { it.label }
        // An empty value gives 0. A stored value found at scripts position k gives k + 1. A stored
        // value that is not one of these scripts also gives 0, showing the default label while the
        // slot keeps its value.
        val scriptIdx = if (cur.isEmpty()) 0 else scripts.indexOfFirst { it.value == cur }.let { if (it < 0) 0 else it + 1 }
        // The style list puts the first CHOICES entry in front of scripts so that style index i
        // lines up with label index i in scriptChoices.
        SelectRow("Font", scriptChoices, scriptIdx,
            optionStyle = fontOptionStyle(listOf(SlotFonts.CHOICES[0]) + scripts)) { i ->
            val c = scripts.getOrNull(i - 1)
            // The choice's value is stored verbatim; clearing to null is the only way back to the
            // default.
            b.slot("scriptFont", c?.value, null)
            // Start fetching the font file as soon as it is picked.
            if (c != null) c.google?.let { FontFiles.prefetch(it, c.googleWeight) }
        }
        SlotColor(b, "Colour", "scriptColor", "#F90004")
        SlotSelect(b, "Size", "scriptSize", MF_SIZE, "normal")
        SlotSelect(b, "Weight", "scriptWeight", listOf(
            "Light" to "light", "Normal" to "normal", "Heavy" to "heavy",
        ), "normal")
        // Stacking, not position: which of the word and the script is
        // drawn on top.
        SlotSelect(b, "Layer", "scriptLayer", listOf(
            "Over the word" to "over", "Under the word" to "under",
        ), "over")

        Sub("Motion")
        // "Cut in" stores "none", so the stored value does not follow the label.
        SlotSelect(b, "Words arrive", "entrance", listOf(
            "Fade" to "fade", "Rise" to "rise", "Focus" to "blur",
            "Pop" to "pop", "Cut in" to "none",
        ), "fade")
        SlotSelect(b, "Script arrives", "scriptEntrance", listOf(
            "Fade" to "fade", "Write on" to "write",
        ), "fade")
        // Speed defaults to the middle option, "normal", passed explicitly.
        SlotSelect(b, "Speed", "speed", listOf(
            "Fast" to "fast", "Normal" to "normal", "Slow" to "slow",
        ), "normal")
        SlotSelect(b, "Leaves", "exit", listOf(
            "Cut" to "cut", "Fade" to "fade",
        ), "cut")
        Hint("Each word arrives on the beat it is spoken. Write on draws the script left to right.",
            "Write on")

        // Like the other templates, Manifesto ends with the shared drop-shadow row.
        Sub("Finish")
        SlotSelect(b, "Drop shadow", "shadowAmount", SlotFonts.LEVEL_CHOICES, "normal")
    }

    /** How a popup option renders: its own family, so the scripts read. */
    internal fun fontOptionStyle(
        choices: List<SlotFonts.Choice>,
    ): (Int) -> TextStyle? = opt@{ i ->
        val c = choices.getOrNull(i)?.takeIf { it.value.isNotEmpty() } ?: return@opt null
        // An out-of-range index or an empty value returns null earlier, and a null preview
        // typeface also gives a null style, so those options render in the popup's own style.
        SlotFonts.previewTypeface(c)?.let {
            TextStyle(fontFamily = FontFamily(it))
        }
    }

    /** Section title: small, muted, widely tracked, mono. */
    @Composable
    internal fun Sub(text: String, first: Boolean = false) =
        T(text, 9.5f, W.zinc600,
            modifier = Modifier.padding(top = if (first) 0.dp else 4.dp),
            tracking = Track.widest,
            mono = true)

    /** Tiny muted note, with the given words called out in a lighter colour. */
    @Composable
    internal fun Hint(text: String, vararg em: String) {
        // Without called-out words, the plain Note is used and no annotated string is built.
        if (em.isEmpty()) {
            Note(text)
            return
        }
        // The annotated string is cached by text only, so it is rebuilt when the hint text
        // changes.
        val annotated = remember(text) {
            buildAnnotatedString {
                append(text)
                for (a in em) {
                    // indexOf is case-sensitive and finds only the first occurrence. Scribble's
                    // "emphasise." includes the full stop, so it matches the sentence's last word.
                    // A word not found is skipped.
                    val s = text.indexOf(a)
                    if (s >= 0) addStyle(SpanStyle(color = W.zinc400), s, s + a.length)
                }
            }
        }
        // The line height is 9.5sp × 1.375 = 13.0625sp, the same 1.375 leading as the panel intro,
        // so hints with and without callouts match Note-sized text.
        BasicText(annotated, style = TextStyle(
            color = W.zinc600,
            fontSize = 9.5.sp,
            fontFamily = Fonts.geist,
            lineHeight = 13.0625.sp,
        ))
    }

    /**
     * Selected chips get a 0.12 white fill, a 0.18 border and a white label; unselected ones are
     * transparent with a 0.07 border and a zinc500 label. The optional lead composable sits before
     * the label.
     */
    @Composable
    internal fun ToggleChip(
        label: String,
        on: Boolean,
        lead: (@Composable () -> Unit)? = null,
        onClick: () -> Unit,
    ) {
        // The press handler is applied after surface and before padding, so the whole padded chip
        // is tappable with an R6 ripple shape.
        Row(Modifier
            .surface(if (on) W.white(0.12f) else Color.Transparent,
                W.white(if (on) 0.18f else 0.07f), R6)
            .press(shape = R6, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The leading slot is drawn only when a lead composable is passed.
            lead?.invoke()
            // maxLines = 1 keeps each chip a single line, so FlowRow wraps whole chips rather than
            // labels.
            T(label, 10.5f, if (on) W.white else W.zinc500, Wt.semibold, maxLines = 1)
        }
    }

    /**
     * Font rows list every SlotFonts choice, preview each option in its own face, and offer a
     * reset only while the slot holds a value.
     */
    @Composable
    internal fun SlotFont(b: StyleBind, label: String, key: String) {
        val cur = b.slots[key] ?: ""
        // The index of the entry whose value equals the stored one. Unset ("") matches an
        // empty-valued entry if there is one, and an unknown value coerces -1 to 0.
        val idx = SlotFonts.CHOICES.indexOfFirst { it.value == cur }.coerceAtLeast(0)
        SelectRow(label, SlotFonts.CHOICES.map { it.label }, idx,
            hasOverride = cur.isNotEmpty(),
            onReset = { b.slot(key, null, null) },
            optionStyle = fontOptionStyle(SlotFonts.CHOICES)) { i ->
            val c = SlotFonts.CHOICES[i]
            // An empty choice value is written as null, which clears the slot instead of storing
            // "".
            b.slot(key, c.value.takeIf { it.isNotEmpty() }, null)
            // Start fetching the font file as soon as it is picked.
            c.google?.let { FontFiles.prefetch(it, c.googleWeight) }
        }
    }

    /**
     * Colour rows show the stored hex or the given default. Reset is offered only while a value is
     * stored, and clearing returns the display to the default.
     */
    @Composable
    internal fun SlotColor(b: StyleBind, label: String, key: String, default: String) {
        val stored = b.slots[key]
        ColorField(label, stored ?: default,
            resetting = stored != null,
            onReset = { b.slot(key, null, null) }) { h ->
            b.slot(key, h)
        }
    }

    /** Options are label to stored value; with no [default] the first
     * option is the default. */
    @Composable
    internal fun SlotSelect(
        b: StyleBind, label: String, key: String,
        options: List<Pair<String, String>>, default: String? = null,
    ) {
        // The shown value falls back from stored, to the given default, to the first option's
        // value. options must not be empty, since first() throws on an empty list.
        val cur = b.slots[key] ?: default ?: options.first().second
        // A stored value that matches no option, for example one left by an older option set,
        // shows the first option.
        val idx = options.indexOfFirst { it.second == cur }.coerceAtLeast(0)
        // The write goes through SlotWrites.stored with the template id, the key, the picked value
        // and the same effective default used for display; its result is what reaches the slot.
        SelectRow(label, options.map { it.first }, idx) { i ->
            b.slot(key, SlotWrites.stored(b.templateId, key, options[i].second, default ?: options.first().second), null)
        }
    }

    /** Two-state toggle; [default] is the template's own default. */
    @Composable
    internal fun SlotToggle(b: StyleBind, label: String, key: String, default: Boolean = true) {
        // Toggles render as an On/Off segmented pair beside a label, filling the row width.
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            RowLabel(label)
            // Only the exact strings "true" and "false" count. Anything else, unset included,
            // falls back to the template's default.
            val cur = when (b.slots[key]) { "true" -> true; "false" -> false; else -> default }
            // Segment 0 is On and 1 is Off, so the write sends (i == 0).toString() together with
            // the default as a string to SlotWrites.stored.
            SiteSegmented(listOf("On", "Off"), if (cur) 0 else 1, Modifier.weight(1f)) { i ->
                b.slot(key, SlotWrites.stored(b.templateId, key, (i == 0).toString(), default.toString()), null)
            }
        }
    }
}
