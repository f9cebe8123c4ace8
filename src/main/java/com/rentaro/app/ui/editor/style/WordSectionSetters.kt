/*
 * Builds the style setters for a single word. Each stroke, background and glow setter copies the
 * config it is given, changes one field, and writes the result through StyleBind.text, sometimes
 * passing a key string. Scale and opacity instead go through WordKeyIo's toggle and change, and
 * the change callback writes the matching TextOverrides field. ShadowSection hands ShadowControls
 * an edit function that always writes under `wshadow`.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.GlowCfg
import com.rentaro.core.model.StrokeCfg
import com.rentaro.core.model.TWord
import com.rentaro.core.model.TextOverrides

// ───────── Scale ─────────
internal fun scaleToggle(io: WordKeyIo, v: Float) {
    io.toggle(listOf("w_s" to v))
}

internal fun scaleChange(io: WordKeyIo, bind: StyleBind, v: Float) {
    io.change("w_s", v) { s ->
        // A scale of 1 is the default, so it clears the override.
        setT(bind, "ws") { t -> t.copy(s = if (s == 1f) null else s) }
    }
}

// ───────── Stroke ─────────
internal fun strokeOpacity(bind: StyleBind, cfg: StrokeCfg, v: Float) {
    // The new stroke comes from the passed cfg, not from t.stroke, so a stale cfg replaces any
    // stroke edit made since it was read.
    bind.text { t -> t.copy(stroke = cfg.copy(opacity = v)) }
}

internal fun strokeColor(bind: StyleBind, cfg: StrokeCfg, hex: String) {
    bind.text { t -> t.copy(stroke = cfg.copy(hex = hex)) }
}

internal fun strokeDefaultWidth(bind: StyleBind, cfg: StrokeCfg) {
    // Resets width to a fixed 2 and keeps the other stroke fields from cfg.
    bind.text { t -> t.copy(stroke = cfg.copy(width = 2f)) }
}

internal fun strokeWidthSlider(bind: StyleBind, cfg: StrokeCfg, v: Float) {
    bind.text("wsw") { t -> t.copy(stroke = cfg.copy(width = v)) }
}

internal fun strokeAlign(bind: StyleBind, cfg: StrokeCfg, index: Int) {
    // Only index 1 gives "center"; 0, and any other index even out of range, gives "outside".
    bind.text { t ->
        t.copy(stroke = cfg.copy(position = if (index == 1) "center" else "outside"))
    }
}

// ───────── Shadow ─────────
@Composable
internal fun ColumnScope.ShadowSection(
    o: TextOverrides,
    word: TWord,
    bind: StyleBind,
) {
    // The word's own color wins; otherwise the bound text hex is used.
    val wc = word.color?.let { Color(it) } ?: hexColor(bind.textHex)
    val ac = hexColor(bind.accentHex)
    // A word shadow is always word-scoped (writes `wshadow`).
    val edit = remember(bind) { { f: (TextOverrides) -> TextOverrides -> bind.text("wshadow") { f(it) } } }
    ShadowControls(o, wc, ac, edit)
}

// ───────── Background ─────────
private fun bgOpacity(bind: StyleBind, cfg: BackgroundCfg, v: Float) {
    bind.text { t -> t.copy(background = cfg.copy(opacity = v)) }
}

private fun bgFill(bind: StyleBind, cfg: BackgroundCfg, hex: String) {
    bind.text { t -> t.copy(background = cfg.copy(hex = hex)) }
}

private fun bgDefaultRadius(bind: StyleBind, cfg: BackgroundCfg) {
    // Resets radius to a fixed 12.
    bind.text { t -> t.copy(background = cfg.copy(radius = 12f)) }
}

private fun bgRadius(bind: StyleBind, cfg: BackgroundCfg, v: Float) {
    bind.text("wbgr") { t -> t.copy(background = cfg.copy(radius = v)) }
}

private fun bgPaddingX(bind: StyleBind, cfg: BackgroundCfg, v: Float) {
    bind.text { t -> t.copy(background = cfg.copy(padW = v)) }
}

private fun bgPaddingY(bind: StyleBind, cfg: BackgroundCfg, v: Float) {
    bind.text { t -> t.copy(background = cfg.copy(padH = v)) }
}

// ───────── Glow ─────────
private fun glowColor(bind: StyleBind, cfg: GlowCfg, hex: String) {
    bind.text { t -> t.copy(glow = cfg.copy(hex = hex)) }
}

private fun glowDefaultSize(bind: StyleBind, cfg: GlowCfg) {
    // Resets glow strength to a fixed 50.
    bind.text { t -> t.copy(glow = cfg.copy(strength = 50f)) }
}

private fun glowSize(bind: StyleBind, cfg: GlowCfg, v: Float) {
    bind.text("wglow") { t -> t.copy(glow = cfg.copy(strength = v)) }
}

// ───────── Opacity ─────────
internal fun opacityToggle(io: WordKeyIo, v: Float) {
    // v is on a 0 to 100 scale and is stored as a fraction, so 50 becomes 0.5.
    io.toggle(listOf("w_op" to v / 100f))
}

internal fun opacityChange(io: WordKeyIo, bind: StyleBind, v: Float) {
    // The key gets the fraction but the override keeps the raw value, so 40 stores 0.4 under
    // `w_op` and 40 in opacity.
    io.change("w_op", v / 100f) { _ ->
        // Full opacity (100) clears the override.
        bind.text("wop") { t -> t.copy(opacity = if (v < 100f) v else null) }
    }
}
