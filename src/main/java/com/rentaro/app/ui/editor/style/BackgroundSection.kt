/*
 * Builds collapsible editor sections for a text style's background box and its shadow layers, the
 * text drop shadow, and the glow. Each section reads its config from bind.ov and writes through
 * bind.text, which is given a copy function that receives the current style and returns an updated
 * one. A null config means the effect is off: the header switch either creates a default config or
 * sets it back to null, and the fields are drawn only while it is non-null. Background shadows are
 * a list, and the add button is disabled once it holds three layers.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.rentaro.app.R
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.GlowCfg
import com.rentaro.core.model.ShadowCfg
import com.rentaro.app.ui.editor.style.TemplateSettings.Hint
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.editor.inspect.MiniSwitch

/**
 * Edits the background box. The header switch flips the background between null and a black
 * default at opacity 100.
 */
@Composable
internal fun BackgroundSection(bind: StyleBind, open: Boolean, onToggle: () -> Unit) {
    // bg is a snapshot taken at composition. Most writers below copy this snapshot rather than the
    // style that bind.text passes in, so they rebuild every other background field from it.
    val bg = bind.ov.background
    // Axis 0 edits the width padding and 1 the height padding. The value is clamped to 0..100 on top of the
    // field's own minimum. If the background is null, it starts from a default BackgroundCfg.
    fun pad(value: Float, axis: Int) = bind.text {
        // The fields that call this helper are drawn only when bg is non-null, so in practice this
        // fallback is not reached from them.
        val cfg = bg ?: BackgroundCfg("#000000", 100f)
        // For example, 150 is stored as 100. A negative value is stored as 0, which matches the
        // NumField minimum.
        val v = value.coerceIn(0f, 100f)
        it.copy(background = if (axis == 0) cfg.copy(padW = v) else cfg.copy(padH = v))
    }
    fun radius(value: Float) = bind.text {
        val cfg = bg ?: BackgroundCfg("#000000", 100f)
        // Radius is held to 0..50, so entering 80 stores 50.
        it.copy(background = cfg.copy(radius = value.coerceIn(0f, 50f)))
    }
    Section("Background", open, onToggle, on = bg != null, trailing = {
        MiniSwitch(bg != null) {
            // The snapshot bg, not the passed-in style, decides whether the switch adds or removes
            // the background.
            bind.text { it.copy(background = if (bg == null) BackgroundCfg("#000000", 100f) else null) }
        }
    }) {
        if (bg == null) {
            Hint("Add a colored box behind the text to make it easier to read over video. (" + stringResource(R.string.background_e3d83c) + ")\n点击下方开关添加文字背景色块，更适合复杂下载/视频素材。")
        } else {
            // Replaces the background with the result of f applied to the current one.
            fun set(f: (BackgroundCfg) -> BackgroundCfg, key: String = "bg") {
                bind.text(key) { it.copy(background = f(bg)) }
            }
            // An empty hex is shown as black.
            ColorField(null, bg.hex.ifEmpty { "#000000" }, opacity = bg.opacity, onOpacity = { v ->
                bind.text { it.copy(background = bg.copy(opacity = v)) }
            }, onChange = { v -> bind.text { it.copy(background = bg.copy(hex = v)) } })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                NumField("Width pad", bg.padW, "%", min = 0f, onChange = { v -> pad(v, 0) })
                NumField("Height pad", bg.padH, "%", min = 0f, onChange = { v -> pad(v, 1) })
                NumField("Radius", bg.radius, "%", min = 0f, onChange = ::radius)
            }
            // A null shadow list counts as empty, so the add limit and the layer loop work without
            // a null check.
            val shadows = bg.shadows.orEmpty()
            // The closure is remembered and rebuilt when bind, bg or shadows change. It appends a
            // fixed black layer to st.background's current list, while the other background fields
            // come from the snapshot bg.
            val addShadow = remember(bind, bg, shadows) {
                {
                    bind.text { st ->
                        st.copy(
                            background = bg.copy(
                                shadows = st.background?.shadows.orEmpty() + ShadowCfg("#000000", 70f, 0f, 4f, 8f),
                            ),
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SubHead("Background shadows")
                // The button stops responding once there are three layers. With three layers, a
                // tap does nothing.
                T(
                    "+ Add shadow",
                    10f,
                    W.zinc400,
                    weight = Wt.Bold,
                    modifier = Modifier.press(enabled = shadows.size < 3, onClick = addShadow)
                )
            }
            if (shadows.isEmpty()) Hint("Optional: add up to 3 soft blurred shadow layers behind the color box.")
            // Each layer card closes over its index i and the snapshot list shadows. Edits rewrite
            // only the entry at i.
            shadows.forEachIndexed { i, sh ->
                // Replaces the shadow layer at index i with the result of f.
                fun setSh(f: (ShadowCfg) -> ShadowCfg) {
                    set({ b -> b.copy(shadows = shadows.mapIndexed { idx, s -> if (idx == i) f(s) else s }) })
                }
                LayerCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        SubHead("Shadow layer ${i + 1}")
                        // The Remove link is hidden when only one layer is left, so this card
                        // cannot remove the last one.
                        if (shadows.size > 1) {
                            // Keying on i gives each card its own remover. Removing i = 1 from [a,
                            // b, c] leaves [a, c].
                            val remove = remember(bind, bg, shadows, i) {
                                {
                                    set({ b -> b.copy(shadows = shadows.filterIndexed { idx, _ -> idx != i }) })
                                }
                            }
                            T(
                                "Remove",
                                10f,
                                W.zinc600,
                                modifier = Modifier.press(onClick = remove),
                            )
                        }
                    }
                    ColorField(null, sh.hex, opacity = sh.opacity, onOpacity = { v -> setSh { it.copy(opacity = v) } }, onChange = { h -> setSh { it.copy(hex = h) } })
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Background shadow offsets are limited to -40..40 px and blur to 0..60
                        // px.
                        NumField("X", sh.x, "px", min = -40f, max = 40f, onChange = { v -> setSh { it.copy(x = v) } })
                        NumField("Y", sh.y, "px", min = -40f, max = 40f, onChange = { v -> setSh { it.copy(y = v) } })
                        NumField("Blur", sh.blur, "px", min = 0f, max = 60f, onChange = { v -> setSh { it.copy(blur = v) } })
                    }
                }
            }
        }
    }
}

/** Text shadow for readability. X/Y/Blur in px. */
@Composable
private fun ShadowSection(bind: StyleBind, open: Boolean, onToggle: () -> Unit) {
    val sh = bind.ov.shadow
    // s returns null without writing when sh is null, so edits apply only to an existing shadow.
    fun s(f: (ShadowCfg) -> ShadowCfg) = sh?.let { bind.text { st -> st.copy(shadow = f(it)) } }
    Section("Text shadow", open, onToggle, on = sh != null, trailing = {
        MiniSwitch(sh != null) {
            // Switching on adds a black shadow at opacity 80 with fixed offset and blur values.
            bind.text { it.copy(shadow = if (sh == null) ShadowCfg("#000000", 80f, 0f, 3f, 8f) else null) }
        }
    }) {
        if (sh == null) {
            Hint("Add a black/colored drop shadow under the text to improve readability. (" + stringResource(R.string.text_shadow_d12114) + ")\n点击下方开关添加文字阴影，用于增强可读性。")
        } else {
            ColorField(null, sh.hex, opacity = sh.opacity, onOpacity = { v -> s { it.copy(opacity = v) } }, onChange = { v -> s { it.copy(hex = v) } })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only minimums are passed here, unlike the background shadow fields, which also
                // pass maximums.
                NumField("X", sh.x, "px", min = -40f, onChange = { v -> s { it.copy(x = v) } })
                NumField("Y", sh.y, "px", min = -40f, onChange = { v -> s { it.copy(y = v) } })
                NumField("Blur", sh.blur, "px", min = 0f, onChange = { v -> s { it.copy(blur = v) } })
            }
        }
    }
}

/**
 * Outer glow / halo around the text.
 */
@Composable
internal fun GlowSection(bind: StyleBind, open: Boolean, onToggle: () -> Unit) {
    val g = bind.ov.glow
    // on is true only for an existing glow with strength above zero. It decides only whether the
    // hint shows, so a glow with strength 0 shows both the hint and its fields.
    val on = g != null && g.strength > 0f
    fun s(f: (GlowCfg) -> GlowCfg) = g?.let { bind.text { st -> st.copy(glow = f(it)) } }
    Section("Glow", open, onToggle, trailing = {
        MiniSwitch(g != null) {
            // A new glow takes the accent color from bind with strength 50.
            bind.text { it.copy(glow = if (g == null) GlowCfg(bind.accentHex, 50f) else null) }
        }
    }) {
        if (!on) {
            Hint("Add a soft colored glow/halo around the text for visual impact. (" + stringResource(R.string.glow_3581c9) + ")\n点击下方开关添加文字发光/光晕，用于增强视觉效果。")
        }
        if (g != null) {
            // No opacity is passed here, so the glow has no opacity control.
            ColorField(null, g.hex, onChange = { v -> s { it.copy(hex = v) } })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Strength is edited with one decimal place and a minimum of 0.
                NumField("Strength", g.strength, "x", decimals = 1, min = 0f, onChange = { v -> s { it.copy(strength = v) } })
            }
        }
    }
}
