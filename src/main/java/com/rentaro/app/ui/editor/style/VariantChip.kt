/*
 * Compose pieces for the style editor: a labeled panel, a selectable variant chip, and StyleBind
 * extensions that switch or remove a template style. applyVariant finds the previously applied
 * variant, then hands look two transforms, one for the caption style and one for the line. Each
 * transform first strips what the previous variant contributed (slot keys, colors, text-override
 * keys, emphasis hex) and then layers the new variant's values on top. removeStyle delegates both
 * sides to TemplateRules.removeStyle.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.edit.TemplateRules
import com.rentaro.core.model.EmphasisStyle
import com.rentaro.core.model.TemplateSlots
import com.rentaro.core.model.TextOverrides
import com.rentaro.core.model.parseHex

/** Labeled panel around [content]. */
@Composable internal fun LabeledPanel(label: String, content: @Composable () -> Unit) = Column(
    Modifier.fillMaxWidth().surface(W.white(0.02f), W.white(0.06f), r8).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
) { T(label, 10f, W.zinc500, Wt.bold, tracking = Track.widest, upper = true); content() }

/** Selectable variant chip with an optional color swatch. */
@Composable internal fun VariantChip(
    name: String,
    accent: String?,
    active: Boolean,
    onClick: () -> Unit,
) {
    // The clip comes before the background so the fill follows the r8 corners. Only the active
    // state changes the fill, border and label colors.
    Row(
        Modifier
            .clip(r8)
            .background(if (active) W.amber500.a(0.2f) else Color.Transparent)
            .border(1.dp, if (active) W.amber400.a(0.4f) else W.white(0.07f), r8)
            .press(
                shape = r8,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch is drawn only when the variant has an accent.
        if (accent != null) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(hexColor(accent)).border(1.dp, W.white(0.25f), CircleShape))
        }
        T(name, 10.5f, if (active) W.amber300 else W.zinc400, Wt.semibold)
    }
}

/** Switches the bind to variant [v] (or none, on null), replacing the slots, colors, text overrides and emphasis the previous variant set. */
internal fun StyleBind.applyVariant(v: Variant?) {
    // The line's variantId takes precedence over the style's. If no variant of the template
    // matches, prev is null and nothing is cleared.
    val prev = Variants.of(templateId).firstOrNull { it.id == (line?.variantId ?: st.variantId) }

    // Resets the text-override keys that the previous variant had set.
    fun clearPrev(o: TextOverrides): TextOverrides =
        prev?.ov?.let { ov ->
            StyleEdits.take(o, TextOverrides.EMPTY, setOf("fontFace", "casing", "letterSpacing", "shadow").filter { StyleEdits.get(ov, it) != null }.toSet())
        } ?: o

    val tplId = templateId
    look(null, { s ->
        var slotValues = s.slots.of(tplId) ?: emptyMap()
        // Removing prev's keys before adding v's keys keeps user slots that prev never set, while
        // v still wins on shared keys. Example: existing {a,b,x}, prev {a,b}, v {b,c} gives {x},
        // then {x,b,c}.
        prev?.slots?.keys?.let { slotValues = slotValues - it }
        v?.slots?.let { slotValues = slotValues + it }
        // Color rule: v's accent is used if present. Otherwise it resets to null if prev had set
        // one, else the current color is kept. Example: prev accent set and v without one gives
        // null.
        s.copy(
            accentColor = v?.accent?.let(::parseHex) ?: if (prev?.accent != null) null else s.accentColor,
            textColor = v?.text?.let(::parseHex) ?: if (prev?.text != null) null else s.textColor,
            text = clearPrev(s.text).merge(v?.ov),
            emphasis = (if (prev?.emph != null) s.emphasis.copy(hex = null) else s.emphasis).merge(v?.emph),
            slots = s.slots.with(tplId, slotValues),
            variantId = v?.id,
        )
    }, { l ->
        var slotValues = l.slots?.of(tplId) ?: emptyMap()
        // The line side works the same way on nullable fields. A line with no slots starts from an
        // empty map.
        prev?.slots?.keys?.let { slotValues = slotValues - it }
        v?.slots?.let { slotValues = slotValues + it }
        // The emphasis hex is cleared only when prev carried emphasis. A missing line emphasis
        // starts as a default EmphasisStyle.
        val emphasis = (if (prev?.emph != null) l.emphasis?.copy(hex = null) else l.emphasis) ?: EmphasisStyle()
        // Line colors are stored as the variant's hex strings unparsed, whereas the style side
        // runs them through parseHex.
        val slots = (l.slots ?: TemplateSlots.EMPTY).with(tplId, slotValues)
        // Empty results are stored as null on the line.
        l.copy(
            text = (l.text?.let { clearPrev(it) } ?: TextOverrides.EMPTY).merge(v?.ov).takeIf { it != TextOverrides.EMPTY },
            accentColor = v?.accent ?: if (prev?.accent != null) null else l.accentColor,
            textColor = v?.text ?: if (prev?.text != null) null else l.textColor,
            emphasis = emphasis.merge(v?.emph).takeIf { it != EmphasisStyle() },
            slots = slots.takeIf { it != TemplateSlots.EMPTY },
            variantId = v?.id,
        )
    })
}

/** Removes the template style from the caption style and the line via [TemplateRules.removeStyle]. */
internal fun StyleBind.removeStyle() = look(null, { TemplateRules.removeStyle(it, Variants.surface(it.templateId)) }, { TemplateRules.removeStyle(it) })
