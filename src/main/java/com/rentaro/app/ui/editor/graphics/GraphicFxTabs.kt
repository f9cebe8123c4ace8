/*
 * Renders the Appearance, Animation and Mask tabs for one graphics instance and sends every panel
 * edit back through `ctl.graphics.change`, tagged with a string per kind of edit. Animation edits
 * pass through `setAnim`, which can switch the template's `enter`/`leave` params to `none`.
 * Clearing the mask also strips mask keyframe tracks. `graphicKeyer` converts between
 * `GraphicKeyframe` and `Keyframe` and maps timeline time to the instance's local time.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.AnimationPanel
import com.rentaro.app.ui.editor.inspect.Keyer
import com.rentaro.app.ui.editor.inspect.LookPanel
import com.rentaro.app.ui.editor.inspect.MaskPanel
import com.rentaro.app.ui.editor.inspect.SubTabRow
import com.rentaro.app.ui.editor.inspect.lookSubTabs
import com.rentaro.core.model.GraphicKeyframe
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.Keyframe
import com.rentaro.render.graphics.TemplateMeta
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keyframe track names that belong to the mask, removed together when the mask is cleared.
 */
private val MASK_KEYS = setOf("mx", "my", "mw", "mh", "mrot", "mfeather")

/** The graphic Appearance / Animation / Mask tabs. */
@Composable
fun GraphicFxTabs(ctl: EditorController, g: GraphicsInstance, meta: TemplateMeta, tab: Int) {
    val gc = ctl.graphics
    // Tab 1 is Animation, 2 is Mask, and any other value falls through to the look panel.
    when (tab) {
        1 -> AnimationPanel(
            g.anim, g.durationMs,
            frame = null,
            kinds = listOf("in", "out", "loop", "combo"),
            context = LocalContext.current,
            onChange = { a -> gc.change(g.id, "g-anim") { cur -> setAnim(cur, a, meta) } },
        )
        // A null mask means cleared, so its keyframe tracks are dropped too and no mask tracks
        // outlive the mask.
        2 -> MaskPanel(g.mask, bitmap = null, keyer = graphicKeyer(ctl, g), onChange = { nm ->
            gc.change(g.id, "g-mask") { cur ->
                if (nm != null) cur.copy(mask = nm)
                else cur.copy(mask = null, kf = cur.kf.dropMaskKeys())
            }
        })
        else -> Column {
            // Keyed by `g.id`, so selecting a different graphic resets the sub-tab to `basic`.
            var sel by rememberSaveable(g.id) { mutableStateOf("basic") }
            SubTabRow(lookSubTabs(g.look), sel, { sel = it })
            // The edit tag includes the sub-tab, e.g. `g-look-basic`.
            LookPanel(g.look, sel, keyer = graphicKeyer(ctl, g),
                onChange = { l -> gc.change(g.id, "g-look-$sel") { cur -> cur.copy(look = l) } })
        }
    }
}

/** True when the template's [key] param is a select that offers a `none` option. */
private fun selectWithNone(meta: TemplateMeta, key: String): Boolean =
    meta.params.any { it.key == key && it.type == "select" && it.options.any { o -> o.first == "none" } }

/**
 * Apply the Animation panel to a graphic instance. Besides writing [ItemAnimations], when an IN or
 * OUT animation is set, switch that effect param (`enter` / `leave`) to `none` if the template
 * offers it and the current (or default) value isn't already `none`.
 */
fun setAnim(g: GraphicsInstance, anim: ItemAnimations?, meta: TemplateMeta): GraphicsInstance {
    var p = g.params
    // The stored value wins over the template default. For example, with `inA` set, a select
    // `enter` that offers `none`, no stored `enter` and a default other than `none`, `enter`
    // becomes `none`.
    if (anim?.inA != null && selectWithNone(meta, "enter") &&
        ((p["enter"] as JsonPrimitive?)?.content ?: meta.param("enter")?.default?.toString()) != "none"
    ) p = p + ("enter" to JsonPrimitive("none"))
    if (anim?.outA != null && selectWithNone(meta, "leave") &&
        ((p["leave"] as JsonPrimitive?)?.content ?: meta.param("leave")?.default?.toString()) != "none"
    ) p = p + ("leave" to JsonPrimitive("none"))
    // `anim` is written even when null, which clears the animations while leaving params
    // untouched.
    return g.copy(params = p, anim = anim)
}

/**
 * Returns null rather than an empty map. `{mx, opacity}` becomes `{opacity}`, and `{mx}` becomes
 * null.
 */
private fun Map<String, List<GraphicKeyframe>>?.dropMaskKeys(): Map<String, List<GraphicKeyframe>>? =
    this?.filterKeys { it !in MASK_KEYS }?.takeIf { it.isNotEmpty() }

/** Bind animatable fields to the graphic instance's [GraphicsInstance.kf] and its local clock. */
fun graphicKeyer(ctl: EditorController, g: GraphicsInstance) = Keyer(
    kf = g.kf?.mapValues { (_, v) -> v.map { Keyframe(it.t, it.v, it.e) } },
    t = ctl.positionMs - g.startMs,
    lenMs = g.durationMs,
    writeKf = { newKf ->
        ctl.graphics.change(g.id, "g-kf") { cur ->
            cur.copy(kf = newKf?.mapValues { (_, v) -> v.map { GraphicKeyframe(it.t, it.v, it.e) } }?.takeIf { it.isNotEmpty() })
        }
    },
    seekLocal = { lt -> ctl.seek(g.startMs + lt) },
)
