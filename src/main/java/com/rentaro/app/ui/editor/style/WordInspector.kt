/*
 * Builds the editing panel for the caption word selected in the StyleBind, and draws nothing when
 * no word is selected. Values are read from the word, its per-word look and that look's transform,
 * and every edit goes back through the bind (wordMark, wordLook, text, setT). Offset, rotation,
 * opacity and the scale key can be keyframed. Those keyframes are read and written through a
 * WordKeyIo, which falls back to the static value when a key has none. Open or closed state of the
 * lower sections lives in a remembered state map keyed by section title. Edits to the word's text
 * are committed only when the field loses focus or the IME Done action fires.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.WordSounds
import com.rentaro.app.ui.editor.inspect.KfGraphButton
import com.rentaro.app.ui.editor.touch.CaptionTouch
import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.GlowCfg
import com.rentaro.core.model.StrokeCfg
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.WordTransform
import com.rentaro.core.model.parseHex
import com.rentaro.core.model.toHex
import com.rentaro.render.captions.style.StyleMath

/**
 * The word inspector: edits the selected word's text, colour, size, offset, rotation, marks,
 * sound, and its per-word Font / Transform / Stroke / Shadow / Background / Glow / Opacity
 * overrides.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WordInspector(ctl: EditorController, b: StyleBind) {
    // With no selected word the composable returns before emitting anything, so every control
    // below can treat the word as non-null.
    val word = b.word ?: return
    val look = b.wordLook
    // A missing look or transform becomes a default WordTransform, so its nullable fields read as
    // null and the fields below substitute 0f.
    val t = look?.t ?: WordTransform()
    // Open/closed state of the collapsible sections below.
    val sections = remember { mutableStateMapOf<String, Boolean>() }
    // Remembered per controller: a different ctl instance builds a new CaptionTouch, while
    // recompositions with the same ctl reuse it.
    val touch = remember(ctl) { CaptionTouch(ctl) }
    // Preview pixels per em for this word; scales the offset scrubbers.
    val em = remember(word.id, b.fontScale, word.scale) { touch.emOnPreview(word.id, b.fontScale * 32f) }
    // Not remembered, so it is rebuilt from the current bind on every recomposition; the keys
    // "w_x", "w_y", "w_r", "w_op" and "w_s" all go through it.
    val io = WordKeyIo(b)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Column(
            Modifier.fillMaxWidth().bottomRule(W.white(0.05f)).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                T("Text", 11f, W.zinc400, modifier = Modifier.width(88.dp).padding(top = 6.dp))
                // The draft text is keyed on the word id and its stored text, so selecting another
                // word, or a change to the text from elsewhere, drops the draft and starts again
                // from the stored text.
                val textState = remember(word.id, word.text) { mutableStateOf(word.text) }
                var text by textState
                // Holds the previous focus state so the handler below can detect the moment focus
                // is lost.
                var focused by remember { mutableStateOf(false) }
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier
                        .weight(1f)
                        .surface(W.white(0.06f), if (focused) W.amber400.a(0.4f) else W.white(0.08f), R6)
                        .padding(8.dp, 6.dp)
                        .onFocusChanged {
                            // Leaving the field commits the edited text.
                            if (focused && !it.isFocused) {
                                // This is the same commit the Done action performs, so tapping
                                // away and pressing Done both save the draft.
                                textState.commitWordText(word, ctl)
                            }
                            // Assigned after the check above, so the comparison still sees the old
                            // focus value.
                            focused = it.isFocused
                        },
                    textStyle = TextStyle(color = W.white, fontSize = 11.sp, fontFamily = Fonts.geist),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { textState.commitWordText(word, ctl) }),
                    singleLine = true,
                    cursorBrush = SolidColor(W.amber400)
                )
            }

            // Word colour, else the look's solid text colour, else the template's.
            val colorHex = word.color?.let { toHex(it) }
                ?: look?.text?.color?.takeIf { it.mode == "solid" }?.hex
                ?: b.textHex
            // Reset is offered only when the word carries its own colour; clearing it lets the
            // look or template colour from the chain above show again.
            ColorField(
                "Colour", colorHex,
                resetting = word.color != null,
                onReset = { b.wordMark { it.copy(color = null) } }
            ) { h ->
                b.wordMark("wcolor") { it.copy(color = parseHex(h)) }
            }

            // The scale is shown as a percentage (scale 1.2 shows 120), in the range 50–300, step
            // 5, default 100. The snap turns 102 into scale 1f because |102−100| < 2.5, while 105
            // gives 1.05.
            SliderRow(
                "Size", 100f * word.scale, 50f, 300f, 5f, 100f, { "${it.roundToInt()}%" },
                onReset = { b.wordMark { it.copy(scale = 1f) } }
            ) { v ->
                // Snap to 100% near the default.
                b.wordMark("wsize") { it.copy(scale = if (abs(v - 100f) < 2.5f) 1f else v / 100f) }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                T("Offset", 11f, W.zinc400, modifier = Modifier.width(74.dp))
                // dx and dy are kept in em and shown in preview pixels: dx 0.5 with em 40 shows
                // 20. valueAt returns the keyframed value when the key has keyframes, else the
                // static fallback given.
                val x = io.valueAt("w_x", t.dx ?: 0f)
                val y = io.valueAt("w_y", t.dy ?: 0f)
                // The axes count as one keyed pair: a keyframe on either X or Y marks the offset
                // as keyed for the arrows and the toggle.
                val keyed = io.has("w_x") || io.has("w_y")
                // em is handed along with the scrubbed pixel value so the mover receives both the
                // preview scale and the new number.
                ScrubNum("X", x * em, Modifier.weight(1f)) { io.moveX(em, b, it) }
                ScrubNum("Y", y * em, Modifier.weight(1f)) { io.moveY(em, b, it) }
                // Fixed 20dp gap in front of the keyframe arrows.
                Box(Modifier.size(20.dp))
                KeyArrows(keyed, io.prevOf(listOf("w_x", "w_y")), io.nextOf(listOf("w_x", "w_y"))) {
                    OffsetKeyToggle(io, keyed, x, y)
                }
                // The graph button appears only when curve returns non-null; passing em as the
                // last argument lets the curve report values in px.
                io.curve(listOf("w_x" to (t.dx ?: 0f), "w_y" to (t.dy ?: 0f)), "Offset", "px", em)?.let {
                    KfGraphButton(it)
                }
            }

            val rot = io.valueAt("w_r", t.r ?: 0f)
            // When io.can is false, onKey is null and the slider gets no key toggle; when set, the
            // toggle is given the rotation currently shown.
            val onKey: (() -> Unit)? = if (io.can) { { io.toggleRotation(rot) } } else null
            // Range −180 to 180, step 1, default 0. The reset lambda only nulls the static r
            // through setT, and dragging goes through io.rotate.
            KfSlider(
                "Rotate", rot, -180f, 180f, 1f, 0f, { "${it.roundToInt()}\u00b0" }, 72.dp,
                io.on("w_r"), io.has("w_r"), onKey,
                { setT(b) { it.copy(r = null) } },
                io.prevOf(listOf("w_r")), io.nextOf(listOf("w_r")),
                io.curve(listOf("w_r" to (t.r ?: 0f)), "Rotate", "\u00b0")
            ) { io.rotate(b, it) }

            // Writes the switch state straight into the word's hidden flag.
            ToggleRow("Hide this word", word.hidden) { h -> b.wordMark { it.copy(hidden = h) } }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                T("Marks", 11f, W.zinc400, modifier = Modifier.width(72.dp).padding(top = 4.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Flips the flag from the current word inside the update lambda, not from the
                    // composed value.
                    Mark("Emphasise", word.emphasis) { b.wordMark { it.copy(emphasis = !it.emphasis) } }
                    // Spotlight is offered only for templates that StyleMath.isHero accepts.
                    if (StyleMath.isHero(b.templateId)) {
                        // Turning the spotlight on also emphasises the word.
                        Mark("Spotlight", word.spot) {
                            // From spot false and emphasis false, a tap gives spot true and
                            // emphasis true. From spot true, a tap sets spot false and leaves
                            // emphasis unchanged.
                            b.wordMark { it.copy(emphasis = if (it.spot) it.emphasis else true, spot = !it.spot) }
                        }
                    }
                    // The flag is stored as true or null, never false, so turning it off removes
                    // the override.
                    if (b.templateId == "aura" || b.templateId == "aura_helvetica") {
                        Mark("Highlight", look?.highlight == true) {
                            b.wordLook { it.copy(highlight = if (it.highlight == true) null else true) }
                        }
                    }
                    if (b.templateId == "manifesto") {
                        // Shown active when either script or highlight is true. A tap on an active
                        // word sets both to null. A tap on an inactive word sets highlight to true
                        // and leaves script null.
                        Mark("Script word", look?.script == true || look?.highlight == true) {
                            b.wordLook {
                                it.copy(
                                    highlight = if (it.script == true || it.highlight == true) null else true,
                                    script = null
                                )
                            }
                        }
                    }
                    // Same true-or-null toggle as Highlight, applied to glitch.
                    if (b.templateId == "illusion") {
                        Mark("Glitch", look?.glitch == true) {
                            b.wordLook { it.copy(glitch = if (it.glitch == true) null else true) }
                        }
                    }
                }
            }

            // Pushes this word's look out through applyOverride; when the word has no look the tap
            // does nothing.
            T(
                "Use for emphasised words", 10.5f, W.amber300.a(0.9f), Wt.semibold,
                Modifier.padding(start = 80.dp).press { look?.let { applyOverride(ctl, word, it) } }.padding(vertical = 4.dp)
            )

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                T("Sound", 11f, W.zinc400, modifier = Modifier.width(72.dp).padding(top = 2.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // One chip for each WordSounds.LIST entry; tapping a chip passes its key to
                    // playSound together with the controller and word.
                    for ((key, label) in WordSounds.LIST) {
                        Box(
                            Modifier
                                .clip(R6)
                                .border(1.dp, W.sky300.a(0.25f), R6)
                                .press(pressedBg = W.sky400.a(0.2f), shape = R6) { playSound(ctl, word, key) }
                                .padding(6.dp, 2.dp)
                        ) {
                            T(label, 10f, W.sky200, Wt.semibold)
                        }
                    }
                }
            }
        }

        T(
            "More", 9.5f, W.zinc600, Wt.bold, Modifier.padding(top = 8.dp),
            tracking = Track.widest, upper = true
        )

        // overrides is null when the word has no text overrides. eff swaps in TextOverrides.EMPTY
        // so section bodies can read fields without null checks, while the reset buttons test
        // overrides directly.
        val overrides = look?.text
        val eff = overrides ?: TextOverrides.EMPTY

        // Open state comes from the sections map keyed by the title, and the reset button is
        // enabled only when one of the six font fields it clears is set.
        Section(
            "Font", isOn(sections, "Font"), { toggle(sections, "Font") },
            trailing = {
                val changed = overrides?.fontFamily != null || overrides?.fontFace != null ||
                    overrides?.casing != null || overrides?.underline != null ||
                    overrides?.strike != null || overrides?.letterSpacing != null
                ResetBtn(changed) {
                    // Nulls exactly the six fields tested in changed, so the button state and the
                    // reset stay matched.
                    b.text {
                        it.copy(
                            fontFamily = null, fontFace = null, casing = null,
                            underline = null, strike = null, letterSpacing = null
                        )
                    }
                }
            }
        ) { wordInspectorSection(eff, b, overrides, ctl) }

        // The fourth argument, io.has("w_s"), is passed positionally. The reset clears only the
        // static s, sx, sy and mirror through setT; keyframes held by io are not touched.
        Section(
            "Transform", isOn(sections, "Transform"), { toggle(sections, "Transform") }, io.has("w_s"),
            {
                ResetBtn(t.s != null || t.sx != null || t.sy != null || t.mirror != null) {
                    setT(b) { it.copy(s = null, sx = null, sy = null, mirror = null) }
                }
            }
        ) { wordScaleSection(io, t, b) }

        Section(
            "Stroke", isOn(sections, "Stroke"), { toggle(sections, "Stroke") },
            trailing = { ResetBtn(overrides?.stroke != null) { b.text { it.copy(stroke = null) } } }
        ) {
            // Sub-edits below copy this cfg snapshot, so each change keeps the stroke's other
            // current fields.
            val cfg = overrides?.stroke
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Turning on writes a fixed default: "#000000", 100 and 2, where 2 matches the
                // width slider's reset value. Turning off removes the stroke override entirely.
                ToggleRow("Stroke", cfg != null) { on ->
                    b.text { it.copy(stroke = if (on) StrokeCfg("#000000", 100f, 2f) else null) }
                }
                if (cfg != null) {
                    ColorField(
                        "Colour", cfg.hex,
                        opacity = cfg.opacity,
                        onOpacity = { v -> b.text { it.copy(stroke = cfg.copy(opacity = v)) } }
                    ) { h -> b.text { it.copy(stroke = cfg.copy(hex = h)) } }
                    // Width is limited to 0.5–12 in 0.5 steps.
                    SliderRow(
                        "Width", cfg.width, 0.5f, 12f, 0.5f, 2f, { trimNum(it) },
                        onReset = { b.text { it.copy(stroke = cfg.copy(width = 2f)) } }
                    ) { v -> b.text { it.copy(stroke = cfg.copy(width = v)) } }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RowLabel("Placement")
                        // A position of "center" selects index 1; any other value, unset included,
                        // shows Outside. Selecting writes the matching string back.
                        SiteSegmented(
                            listOf("Outside", "Center"),
                            if (cfg.position == "center") 1 else 0,
                            Modifier.weight(1f)
                        ) { i ->
                            b.text { it.copy(stroke = cfg.copy(position = if (i == 1) "center" else "outside")) }
                        }
                    }
                    Note("Replaces the template's outline.")
                }
            }
        }

        Section(
            "Shadow", isOn(sections, "Shadow"), { toggle(sections, "Shadow") },
            trailing = {
                val changed = overrides?.shadow != null || overrides?.shadowLayers != null ||
                    overrides?.longShadow != null || overrides?.shadowOff != null
                ResetBtn(changed) {
                    // Clears the same four fields tested in changed.
                    b.text { it.copy(shadow = null, shadowLayers = null, longShadow = null, shadowOff = null) }
                }
            }
        ) { ShadowSection(eff, word, b) }

        Section(
            "Background", isOn(sections, "Background"), { toggle(sections, "Background") },
            trailing = { ResetBtn(overrides?.background != null) { b.text { it.copy(background = null) } } }
        ) {
            // As with the stroke, later edits copy this snapshot to change one field at a time.
            val cfg = overrides?.background
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ToggleRow("Background", cfg != null) { on ->
                    b.text {
                        // Turning on writes a fixed default BackgroundCfg, whose 12 matches the
                        // radius slider's reset value; turning off removes the override.
                        it.copy(background = if (on) BackgroundCfg("#000000", 100f, 12f, null, 16f, 8f) else null)
                    }
                }
                if (cfg != null) {
                    ColorField(
                        "Colour", cfg.hex,
                        opacity = cfg.opacity,
                        onOpacity = { v -> b.text { it.copy(background = cfg.copy(opacity = v)) } }
                    ) { h -> b.text { it.copy(background = cfg.copy(hex = h)) } }
                    // Radius runs 0–60 with a step of 1 and resets to 12.
                    SliderRow(
                        "Radius", cfg.radius, 0f, 60f, 1f, 12f, { it.roundToInt().toString() },
                        onReset = { b.text { it.copy(background = cfg.copy(radius = 12f)) } }
                    ) { v -> b.text { it.copy(background = cfg.copy(radius = v)) } }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Padding width is bounded to 0–200 px and height to 0–120 px by the
                        // NumField limits.
                        NumField("Width", cfg.padW, "px", 0f, 200f) { v ->
                            b.text { it.copy(background = cfg.copy(padW = v)) }
                        }
                        NumField("Height", cfg.padH, "px", 0f, 120f) { v ->
                            b.text { it.copy(background = cfg.copy(padH = v)) }
                        }
                    }
                }
            }
        }

        Section(
            "Glow", isOn(sections, "Glow"), { toggle(sections, "Glow") },
            trailing = { ResetBtn(overrides?.glow != null) { b.text { it.copy(glow = null) } } }
        ) {
            val cfg = overrides?.glow
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Turning on uses the bind's accent colour at strength 50, the same value the
                // strength slider resets to.
                ToggleRow("Glow", cfg != null) { on ->
                    b.text { it.copy(glow = if (on) GlowCfg(b.accentHex, 50f) else null) }
                }
                if (cfg != null) {
                    // Unlike stroke and background, the glow colour field takes no opacity.
                    ColorField("Colour", cfg.hex) { h -> b.text { it.copy(glow = cfg.copy(hex = h)) } }
                    SliderRow(
                        "Strength", cfg.strength, 0f, 100f, 1f, 50f, { it.roundToInt().toString() },
                        onReset = { b.text { it.copy(glow = cfg.copy(strength = 50f)) } }
                    ) { v -> b.text { it.copy(glow = cfg.copy(strength = v)) } }
                }
            }
        }

        Section(
            "Opacity", isOn(sections, "Opacity"), { toggle(sections, "Opacity") }, io.has("w_op"),
            { ResetBtn(overrides?.opacity != null) { b.text { it.copy(opacity = null) } } }
        ) {
            // Stored as a percentage, keyed as a fraction.
            val base = (overrides?.opacity ?: 100f) / 100f
            // Converts the fraction back for display: a stored opacity of 40 gives base 0.4, which
            // shows 40 when unkeyed, and a keyed 0.25 shows 25.
            val shown = io.valueAt("w_op", base) * 100f
            // With io.can false there is no key toggle; otherwise the toggle receives the
            // percentage currently shown.
            val onKeyOpacity: (() -> Unit)? = if (io.can) { { opacityToggle(io, shown) } } else null
            // The reset lambda only clears the static opacity. The 100f given to curve lets the
            // graph show the fraction keys as percentages.
            KfSlider(
                "Opacity", shown, 0f, 100f, 1f, 100f, { "${it.roundToInt()}%" }, 72.dp,
                io.on("w_op"), io.has("w_op"), onKeyOpacity,
                { b.text { it.copy(opacity = null) } },
                io.prevOf(listOf("w_op")), io.nextOf(listOf("w_op")),
                io.curve(listOf("w_op" to base), "Opacity", "%", 100f)
            ) { opacityChange(io, b, it) }
        }
    }
}
