/*
 * Builds three Compose editor panels: the animation settings for a bound caption text style, one
 * word's own animation, and the project-wide canvas and video sound. Each control reads the
 * current override or project value and writes back by copying that object with one field changed,
 * through `bind.text`, `b.wordLook` or `ctl.edit`. A null field means the template or default
 * applies, so several handlers store null when a control returns to its default. Chip and segment
 * controls map a label's index into a parallel list of stored values, and some writes also pass a
 * short string tag with the edit.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.room.MotionBlurSection
import com.rentaro.core.model.CanvasSettings
import com.rentaro.core.model.ProjectCanvas
import com.rentaro.core.model.WordAnimOverride
import com.rentaro.core.model.withCanvas
import kotlin.math.roundToInt

/**
 * Animation tab: caption entrance, exit, motion blur and spoken-word
 * highlighting for the text style bound by [bind]. Each section's open state
 * is kept per title and starts open.
 */
@Composable
fun AnimationTab(bind: StyleBind) {
    // Open state per section id; a missing key counts as open, so the first toggle stores false.
    val open = remember { mutableStateMapOf<String, Boolean>() }
    fun sec(id: String) = open[id] ?: true
    fun toggle(id: String) { open[id] = !sec(id) }
    // Read once per composition for display, while the edit lambdas copy from the value they are
    // handed rather than from `ov`.
    val ov = bind.ov

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // ── In ──────────────────────────────────────────────────────
        Section(
            title = "In",
            open = sec("In"), onToggle = { toggle("In") },
            trailing = {
                ResetBtn(ov.captionAnim != null || ov.wordAnim != null || ov.animSpeed != null) {
                    // Clears all three fields the In section owns in one edit, so a single reset
                    // restores the template for entrance, word entrance and speed together.
                    bind.text { it.copy(captionAnim = null, wordAnim = null, animSpeed = null) }
                }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Labeled("The caption comes in") {
                    // Parallel to the labels below: index 0 stores null (Template), index 3 stores
                    // "drop". A stored value not in this list gives `indexOf` = -1 as the
                    // selection.
                    val capVals = listOf<String?>(null, "fade", "rise", "drop", "zoom", "pop", "slide")
                    ChipGrid(
                        labels = listOf("Template", "Fade", "Rise", "Drop", "Zoom", "Pop", "Slide"),
                        selected = capVals.indexOf(ov.captionAnim), cols = 3, gap = 8.dp,
                    ) { i -> bind.text { it.copy(captionAnim = capVals[i]) } }
                }
                Labeled("Words come in as they are said") {
                    val wordVals = listOf<String?>(null, "pop", "bounce", "fade", "rise", "drop", "slide", "zoom", "blur")
                    ChipGrid(
                        labels = listOf("Template", "Pop", "Bounce", "Fade", "Rise", "Drop", "Slide", "Zoom", "Blur"),
                        selected = wordVals.indexOf(ov.wordAnim), cols = 3, gap = 8.dp,
                    ) { i -> bind.text { it.copy(wordAnim = wordVals[i]) } }
                }
                // Speed also appears when only the Out section's `captionOut` is set, since it
                // checks that field too. A speed of exactly 1 is stored as null, so returning the
                // slider to 1.0× removes the override instead of pinning 1.
                if (ov.captionAnim != null || ov.captionOut != null || ov.wordAnim != null) {
                    SliderRow(
                        "Speed", ov.animSpeed ?: 1f, 0.5f, 2f, 0.1f, 1f,
                        { String.format("%.1f×", it) },
                        hasOverride = ov.animSpeed != null,
                        onReset = { bind.text { it.copy(animSpeed = null) } },
                        onChange = { v -> bind.text("speed") { it.copy(animSpeed = if (v == 1f) null else v) } },
                    )
                }
            }
            // The field-name set matches the three fields this section's reset clears.
            ApplyToAllButton(bind.captionCount) {
                bind.applyToAll(setOf("captionAnim", "wordAnim", "animSpeed"))
            }
        }

        // ── Out ─────────────────────────────────────────────────────
        Section(
            title = "Out",
            open = sec("Out"), onToggle = { toggle("Out") },
            trailing = {
                ResetBtn(ov.captionOut != null) { bind.text { it.copy(captionOut = null) } }
            },
        ) {
            Labeled("The caption goes out") {
                // Labels and stored values differ here: "Float up" stores "rise", "Sink" stores
                // "drop" and "Shrink" stores "zoom".
                val outVals = listOf<String?>(null, "fade", "rise", "drop", "zoom", "slide")
                ChipGrid(
                    labels = listOf("None", "Fade", "Float up", "Sink", "Shrink", "Slide"),
                    selected = outVals.indexOf(ov.captionOut), cols = 3, gap = 8.dp,
                ) { i -> bind.text { it.copy(captionOut = outVals[i]) } }
            }
            ApplyToAllButton(bind.captionCount) { bind.applyToAll(setOf("captionOut")) }
        }

        // ── Motion blur ─────────────────────────────────────────────
        MotionBlurSection(bind, open = sec("Motion blur"), onToggle = { toggle("Motion blur") })

        // ── Spoken word ─────────────────────────────────────────────
        Section(
            title = "Spoken word",
            open = sec("Spoken"), onToggle = { toggle("Spoken") },
            trailing = {
                ResetBtn(
                    ov.spoken != null || ov.spokenHex != null || ov.spokenGrow != null ||
                        ov.upcoming != null || ov.upcomingDim != null,
                ) {
                    // Resets every highlight and upcoming-word field at once, including the
                    // colour, grow and dim values that only show conditionally.
                    bind.text { it.copy(spoken = null, spokenHex = null, spokenGrow = null,
                        upcoming = null, upcomingDim = null) }
                }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Labeled("Highlight the word being said") {
                    // Index 0 ("Off") stores null, so turning the highlight off also hides the
                    // colour and grow controls below.
                    val spokenVals = listOf<String?>(null, "color", "box", "underline", "grow", "glow")
                    ChipGrid(
                        labels = listOf("Off", "Colour", "Box", "Underline", "Grow", "Glow"),
                        selected = spokenVals.indexOf(ov.spoken), cols = 3, gap = 8.dp,
                    ) { i -> bind.text { it.copy(spoken = spokenVals[i]) } }
                }
                if (ov.spoken != null) {
                    // Shown only while a highlight style is set. Without an override it displays
                    // `bind.accentHex`, and the resetting flag is true only when `spokenHex` has
                    // its own value.
                    ColorField(
                        "Colour", ov.spokenHex ?: bind.accentHex, resetting = ov.spokenHex != null,
                        onReset = { bind.text { it.copy(spokenHex = null) } },
                    ) { h -> bind.text("spokenhex") { it.copy(spokenHex = h) } }
                }
                if (ov.spoken == "grow") {
                    // The slider works in percent while the model stores a factor: 1.16 shows as
                    // 116, a drag to 130 stores 1.3, and any value rounding to 116 stores null.
                    SliderRow(
                        "Grows to", (ov.spokenGrow ?: 1.16f) * 100f, 105f, 160f, 1f, 116f,
                        { "${it.roundToInt()}%" },
                        onReset = { bind.text { it.copy(spokenGrow = null) } },
                        onChange = { v ->
                            bind.text("grow") { it.copy(spokenGrow = if (v.roundToInt() == 116) null else v / 100f) }
                        },
                    )
                }
                Labeled("Words not said yet") {
                    val upVals = listOf<String?>(null, "dim", "hide")
                    // `coerceAtLeast(0)` turns an unknown stored value (-1) into "Show", which is
                    // also where null lands.
                    SiteSegmented(
                        options = listOf("Show", "Dim", "Hide"),
                        selected = upVals.indexOf(ov.upcoming).coerceAtLeast(0),
                        modifier = Modifier.fillMaxWidth(),
                    ) { i -> bind.text { it.copy(upcoming = upVals[i]) } }
                }
                if (ov.upcoming == "dim") {
                    // Unlike grow, the dim level is stored in percent as-is; a drag to 35.4 rounds
                    // to 35 and stores null, matching the 35 default.
                    SliderRow(
                        "Dimmed to", ov.upcomingDim ?: 35f, 5f, 90f, 1f, 35f,
                        { "${it.roundToInt()}%" },
                        onReset = { bind.text { it.copy(upcomingDim = null) } },
                        onChange = { v ->
                            bind.text("dim") { it.copy(upcomingDim = if (v.roundToInt() == 35) null else v) }
                        },
                    )
                }
            }
            ApplyToAllButton(bind.captionCount) {
                // The set lists the same five fields the Spoken word reset clears.
                bind.applyToAll(setOf("spoken", "spokenHex", "spokenGrow", "upcoming", "upcomingDim"))
            }
        }
    }
}

/** A small grey label above its control. */
@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    // Groups the label and its control with 6 dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        T(label, 10.5f, W.zinc500)
        content()
    }
}

/**
 * The selected word's own entrance, exit, delay and length, stored as the
 * `anim` part of its word override. An anim equal to the empty one is
 * dropped, so a reset leaves no stub behind.
 */
@Composable
fun WordAnimation(b: StyleBind) {
    // `wordLook` is read here as the word's current override and called in `update` to write one.
    val wov = b.wordLook
    val o = wov?.anim
    val open = remember { mutableStateOf(true) }

    /** Writes one anim field, dropping the anim when nothing remains set.
     *  `selector` is passed on to `wordLook`; `null` for a plain edit. */
    fun update(fn: (WordAnimOverride) -> WordAnimOverride, selector: String? = null) {
        // Starts from an empty `WordAnimOverride` when the word has none, applies `fn`, then
        // stores null if the result equals a freshly built empty one, so clearing the last set
        // field removes the whole anim.
        b.wordLook(selector) { w ->
            val next = fn(w.anim ?: WordAnimOverride())
            w.copy(anim = if (next == WordAnimOverride()) null else next)
        }
    }

    Section(
        title = "This word",
        open = open.value, onToggle = { open.value = !open.value },
        trailing = {
            ResetBtn(o != null) { b.wordLook(null) { it.copy(anim = null) } }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Unlike the caption lists, null and "none" are distinct here: null follows the
            // caption's entrance, while "none" stores an explicit no-entrance choice.
            val inVals = listOf<String?>(null, "none", "pop", "bounce", "fade", "rise", "drop", "slide", "zoom", "blur")
            // An unknown stored entrance shows as "Same as the caption" because -1 is raised to 0.
            SelectRow(
                "Entrance",
                listOf("Same as the caption", "None", "Pop", "Bounce", "Fade", "Rise", "Drop", "Slide", "Zoom", "Blur"),
                inVals.indexOf(o?.`in`).coerceAtLeast(0),
            ) { i -> update({ it.copy(`in` = inVals[i]) }) }

            // The exit uses the same values as the caption's exit list, with null labelled "None".
            val outVals = listOf<String?>(null, "fade", "rise", "drop", "zoom", "slide")
            SelectRow(
                "Exit",
                listOf("None", "Fade", "Rise", "Drop", "Zoom", "Slide"),
                outVals.indexOf(o?.out).coerceAtLeast(0),
            ) { i -> update({ it.copy(out = outVals[i]) }) }

            // A delay of 0 and a length under 60 ms clear the override.
            SliderRow(
                "Delay", value = o?.delayMs ?: 0f, min = 0f, max = 5000f, step = 20f, default = 0f,
                format = { "${it.roundToInt()} ms" },
                onReset = { update({ m -> m.copy(delayMs = null) }) },
                onChange = { v -> update({ m -> m.copy(delayMs = if (v > 0f) v else null) }, "wdelay") },
            )
            // A length between 0 and 60 ms is stored as null, so the slider reads back 0 and shows
            // "Auto". A drag to 40 ms therefore leaves "Auto", while 60 ms stores 60.
            SliderRow(
                "Length", value = o?.durMs ?: 0f, min = 0f, max = 5000f, step = 20f, default = 0f,
                format = { v -> if (v <= 0f) "Auto" else "${v.roundToInt()} ms" },
                onReset = { update({ m -> m.copy(durMs = null) }) },
                onChange = { v -> update({ m -> m.copy(durMs = if (v >= 60f) v else null) }, "wdur") },
            )

            // Points to the caption-level controls in `AnimationTab`, since this section edits
            // only the word's own anim.
            Note("The caption's own entrance and exit are set with the caption selected.")
        }
    }
}

/**
 * Project tab: the canvas and the video track's sound, settings for the
 * whole video.
 */
@Composable
fun ProjectTab(ctl: EditorController) {
    // Read from `project.canvas`, while the blur slider reads `timeline.canvas`, so the two can
    // hold different values.
    val canvas = ctl.project.canvas
    // Wraps `ctl.edit` so each handler only maps the canvas and the rest of the project is copied
    // through.
    fun edit(fn: (ProjectCanvas) -> ProjectCanvas) =
        ctl.edit { it.copy(canvas = fn(it.canvas)) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        T("Project", 13f, W.white, Wt.semibold)
        T(
            "Settings for the whole video. Select anything on the timeline to edit it.",
            10.5f, W.zinc500, modifier = Modifier.padding(bottom = 4.dp),
        )

        // ── Canvas ──────────────────────────────────────────────────
        Column(modifier = Modifier.fillMaxWidth().bottomRule(W.white(0.05f)).padding(vertical = 10.dp)) {
            T(
                "Canvas", 10f, W.zinc500, Wt.bold, Modifier.padding(bottom = 8.dp),
                tracking = Track.widest, upper = true,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val fills = listOf("black", "colour", "blur")
                // Picking the fill already stored returns the canvas unchanged. Switching to
                // "colour" from another fill always sets hex to "#111827", and switching to black
                // or blur keeps the old hex.
                SiteSegmented(
                    listOf("Black", "Colour", "Blur"),
                    fills.indexOf(canvas.fill).coerceAtLeast(0),
                    Modifier.fillMaxWidth(),
                    true,
                ) { i ->
                    edit { c -> if (c.fill == fills[i]) c
                        else c.copy(fill = fills[i], hex = if (fills[i] == "colour") "#111827" else c.hex) }
                }
                if (canvas.fill == "colour") {
                    // Writes through `ctl.edit` directly, changing only the canvas hex.
                    ColorField("Colour", canvas.hex) { h -> ctl.edit { it.copy(canvas = it.canvas.copy(hex = h)) } }
                }
                // Falls back to a strength of 40 when the timeline has no canvas settings.
                if (canvas.fill == "blur") {
                    val cur = ctl.project.timeline.canvas
                    // Edits go to the timeline through `withCanvas` with `bg = "blur"`, not
                    // through the `ProjectCanvas` `edit` helper used by the fill selector.
                    SliderRow(
                        "Blur",
                        value = cur?.blur ?: 40f,
                        min = 1f, max = 100f, step = 1f, default = 40f,
                        format = { it.roundToInt().toString() },
                        onReset = {
                            ctl.edit { it.withCanvas(CanvasSettings(bg = "blur", blur = 40f)) }
                        },
                        onChange = { v ->
                            ctl.edit("canvasblur") {
                                // Slider moves carry the "canvasblur" tag, while the reset is an
                                // untagged edit.
                                it.withCanvas(CanvasSettings(bg = "blur", blur = v))
                            }
                        },
                    )
                }
                T(
                    "What shows where the picture does not fill the frame. It is the whole video's.",
                    10.5f, W.zinc500, leading = 1.375f,
                )
            }
        }

        // ── The clip's sound ────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().bottomRule(W.white(0.05f)).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the label take the spare width, pushing the toggle to the row's
            // right edge.
            T("The video track's sound", 11.5f, W.zinc300, modifier = Modifier.weight(1f))
            // `on` only picks the look and label; the press handler flips the value it is handed,
            // not this captured one.
            val on = canvas.videoSound
            Box(
                modifier = Modifier
                    .surface(
                        bg = if (on) W.white(0.05f) else W.red500.copy(alpha = 0.8f),
                        border = if (on) W.white(0.1f) else W.red300.copy(alpha = 0.5f),
                        shape = r6,
                    )
                    .press { edit { it.copy(videoSound = !it.videoSound) } }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                // Shows "Muted" in white over the red fill when the sound is off.
                T(if (on) "On" else "Muted", 11f, if (on) W.zinc200 else W.white, Wt.semibold)
            }
        }
    }
}
