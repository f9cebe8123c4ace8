/*
 * Builds the Text tab of the style editor as a Compose column, driven by the template's reach
 * flags from reachOf. The tab shows an optional note, then a template-specific panel and Camera
 * when the look has them, then the basic font, size, colour, position and entrance rows. Below
 * those come the collapsible More sections. Expanded state for every section lives in one
 * remembered map keyed by section title. All edits go back through the StyleBind methods, with
 * caption-wide keys taken from the CaptionKeys built from that same bind.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.StyleTab
import com.rentaro.app.ui.editor.aiedit.AiEditPanel
import com.rentaro.app.ui.editor.room.CameraPanel
import com.rentaro.app.ui.editor.room.SongBehindPanel
import com.rentaro.render.captions.looks.LookPanels
import com.rentaro.render.captions.style.StyleMath
import kotlin.math.roundToInt

/**
 * Template ids whose colour row hides the accent field.
 */
private val SONG_NO_ACCENT = setOf(
    "fastcut","pitchflow","claudetalks","freestyle","atlasboard","kenburns","dropstrip","lyricblock",
    "studioface", "brewnotes", "wiretab", "noirbox")

/** The Text tab: the template's own settings, Camera, then the basic font/size/colour/position/entrance
 *  rows, then the collapsed "More" sections. */
@Composable
fun TextTab(ctl: EditorController, b: StyleBind) {
    // The reach flags decide which rows and sections appear below: note, fontNote, colour,
    // position, allMore, lines, words, align and casing.
    val reach = reachOf(b.templateId)
    // Keys are added only when a section is toggled, so an untouched section falls back to its
    // default; remember keeps the map across recompositions of this composable.
    val open = remember { mutableStateMapOf<String, Boolean>() }
    // For example, sec("tpl", true) is true until "tpl" is first toggled, so the template panel
    // starts expanded.
    fun sec(s: String, default: Boolean = false) = open[s] ?: default
    // Flips from the default when no entry exists yet, so the first tap on a default-open section
    // stores false and collapses it.
    fun toggle(s: String, default: Boolean = false) { open[s] = !(open[s] ?: default) }
    // Caption-wide keys come from one owner (CaptionKeys) built straight off the bind.
    val keys = CaptionKeys(b)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The hint box appears only when the template supplies a note.
        reach.note?.let {
            Box(
                Modifier.fillMaxWidth().padding(bottom = 4.dp)
                    .surface(W.white(0.02f), W.white(0.06f), R8).padding(10.dp),
            ) { T(it, size = 11f, color = W.zinc400, leading = 1.375f) }
        }
        // ── Template — the look's own settings panel. ──
        if (TemplateSettings.has(b.templateId)) {
            // All three branches share the "tpl" key and are exclusive, so their order sets
            // precedence: a TemplateSettings panel wins over the aiedit family, which wins over
            // Song Behind.
            val t = sec("tpl", true)
            Section("Template settings", t, { toggle("tpl", true) }) { TemplateSettings.Panel(b) }
        } else if (TemplateCatalogue.family(b.templateId) == "aiedit") {
            // AI Edit shows its own panel under Template settings.
            val t = sec("tpl", true)
            Section("Template settings", t, { toggle("tpl", true) }) { AiEditPanel(ctl) }
        } else if (LookPanels.songBehind(b.templateId)) {
            // Song Behind shows its own panel.
            val t = sec("tpl", true)
            Section("Behind the person", t, { toggle("tpl", true) }) { SongBehindPanel(ctl) }
        }

        // ── Camera — for looks that have a camera panel. ──
        if (LookPanels.camera(b.templateId)) {
            // Camera starts expanded, like the template panel.
            val c = sec("camera", true)
            Section("Camera", c, { toggle("camera", true) }) { CameraPanel(ctl) }
        }

        // ── Basics: rows aligned to the top. A rule marks the basics/More break. ──
        Column(
            Modifier.fillMaxWidth().bottomRule(W.white(0.05f)).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FontRows(ctl, b, reach.fontNote)
            // Templates in TITLE_SIZE get a title slider plus a caption size row labelled
            // "Caption"; all others get a single Size row.
            if (StyleMath.TITLE_SIZE.contains(b.templateId)) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Maps titleScale to pixels in 2px steps: scale 1.1 gives 46*1.1/2 = 25.3, rounded
                // to 25, times 2 = 50px, clamped to 20..160. The slider writes back px/46, so 50px
                // becomes about 1.087, and reset restores scale 1.
                val ts0 = ((b.titleScale * 46f / 2f).roundToInt() * 2f).coerceIn(20f, 160f) // 46 at stock (2px steps)
                SliderRow("Title size", ts0, 20f, 160f, 2f, 46f, { "${it.roundToInt()}px" },
                    onReset = { b.titleSize(1f) }) { b.titleSize(it / 46f) }
                SizeRow(b, keys, "Caption")
            } else BasicRow("Size") { SizeRow(b, keys, null) }
            if (reach.colour) BasicRow("Colour") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The case-insensitive check against white controls whether the text colour's
                    // reset is offered.
                    val defText = b.textHex.lowercase() == "#ffffff"
                    ColorField(null, b.textHex, Modifier.weight(1f),
                        resetting = !defText, onReset = { b.textColor("#ffffff", null) }) { b.textColor(it) }
                    // Templates in SONG_NO_ACCENT have no accent slot, so the field is hidden.
                    if (b.templateId !in SONG_NO_ACCENT) {
                        ColorField(null, b.accentHex, Modifier.weight(1f)) { b.accent(it) }
                    }
                }
            }
            if (reach.position) BasicRow("Position") {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Only the preset y percentages change, and xPercent is kept. A chip lights
                    // when the box is within 1 point of its value, so y = 84.5 lights Bottom.
                    listOf("Top" to 18f, "Middle" to 50f, "Bottom" to 85f).forEach { (l, y) ->
                        val on = kotlin.math.abs(b.box.yPercent - y) < 1f
                        Chip(l, on, Modifier.weight(1f), maxLines = 1) { b.place(keys, b.box.xPercent, y) }
                    }
                }
            }
            BasicRow("Comes in") {
                // "Template" maps to null, so choosing it clears the captionAnim override and the
                // template's own entrance applies.
                val opts = listOf("Template" to null, "Fade" to "fade", "Rise" to "rise", "Pop" to "pop", "Zoom" to "zoom")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    opts.forEach { (l, v) -> Chip(l, b.ov.captionAnim == v, Modifier.weight(1f)) { b.text { it.copy(captionAnim = v) } } }
                }
            }
            // Jumps to the Animation tab for the rest of the motion controls.
            T("More animation", size = 10.5f, color = a(W.amber300, 0.9f),
                weight = Wt.semibold, modifier = Modifier.padding(start = 66.dp)
                    .press { ctl.styleTab = StyleTab.ANIMATION }.padding(vertical = 4.dp))
        }

        // ── More — everything else, collapsed by default. ──
        T("More", size = 9.5f, color = W.zinc600, weight = Wt.bold,
            tracking = Track.widest, upper = true, modifier = Modifier.padding(top = 8.dp))

        // Transform is shown for every template, while the other More sections need reach.allMore.
        TransformSection(b, keys, sec("Transform"), { toggle("Transform") })

        if (reach.allMore) {
            GradientSection(b, sec("Gradient"), { toggle("Gradient") })
            StrokeSection(b, sec("Stroke"), { toggle("Stroke") })
            BackgroundSection(b, sec("Background"), { toggle("Background") })
            // Shadow's reset counts as dirty when any of its four override fields is set, and
            // clearing sets all four to null together.
            Section("Shadow", sec("Shadow"), { toggle("Shadow") },
                trailing = {
                    val dirty = (b.ov.shadow != null || b.ov.shadowLayers != null || b.ov.longShadow != null || b.ov.shadowOff != null)
                    ResetBtn(dirty) { b.text { it.copy(shadow = null, shadowLayers = null, longShadow = null, shadowOff = null) } }
                }) {
                // Shadow edits go through b.text tagged "shadow", and the controls receive the
                // current text and accent colours as parsed colours.
                ShadowControls(b.ov, hexColor(b.textHex), hexColor(b.accentHex)) { fn -> b.text("shadow") { fn(it) } }
                // Copies these same four shadow keys to the other captions.
                ApplyToAllButton(b.captionCount) { b.applyToAll(setOf("shadow", "shadowLayers", "longShadow", "shadowOff")) }
            }
            GlowSection(b, sec("Glow"), { toggle("Glow") })
            SpacingSection(b, sec("Spacing"), { toggle("Spacing") })
            EmphasisSection(b, sec("Emphasised words"), { toggle("Emphasised words") })
        }

        // Layout appears when any one of the four layout flags is set.
        if (reach.lines || reach.words || reach.align || reach.casing) {
            LayoutSection(ctl, b, reach, sec("Layout"), { toggle("Layout") })
        }
    }
}
