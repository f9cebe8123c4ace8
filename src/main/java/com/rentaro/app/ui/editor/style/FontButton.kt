/*
 * Renders a pressable font-picker row and a collapsible transform section for caption styling.
 * FontButton shows the family label, in that family's own typeface when FontFiles resolves one,
 * and flips its chevron while open. TransformSection flags the header from caption keys and offers
 * a reset that writes null into every transform override field through bind.text.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.render.captions.style.UserFonts

@Composable
fun FontButton(family: String?, placeholder: String, open: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .surface(W.white(0.06f), W.white(0.08f), R6)
            .press(shape = R6, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Preview the chosen face in its own typeface when one can be resolved;
        // otherwise fall back to the plain label.
        val typeface = family?.let { FontFiles.composeFamily(it) }
        // Both checks are needed because typeface is null either when family is null or when
        // composeFamily returns null, and the label call requires a non-null family.
        if (family != null && typeface != null) {
            Text(
                text = UserFonts.label(family),
                style = TextStyle(color = W.White, fontSize = 11.sp, fontWeight = Wt.Semibold, fontFamily = typeface),
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        } else {
            // With a family set but no resolved typeface, the label shows in the default font;
            // with no family, the placeholder shows instead.
            T((family?.let { UserFonts.label(it) } ?: placeholder), 11f, W.White, Wt.Semibold, Modifier.weight(1f), maxLines = 1)
        }
        // One chevron serves both states, rotated 180 degrees while open is true.
        Lucide("ChevronDown", size = 12.dp, color = W.Zinc500, modifier = Modifier.rotate(if (open) 180f else 0f))
    }
}

@Composable
internal fun TransformSection(bind: StyleBind, keys: CaptionKeys, open: Boolean, onToggle: () -> Unit) {
    // active is true when keys.has returns true for any of these seven keys.
    val active = listOf("cap_x", "cap_y", "cap_w", "cap_rot", "cap_sx", "cap_sy", "cap_op").any(keys::has)
    // dirty is true when any of the same seven fields the reset nulls is non-null, and it is
    // passed to ResetBtn.
    val dirty = bind.ov.rotate != null || bind.ov.scaleX != null || bind.ov.scaleY != null ||
        bind.ov.mirror != null || bind.ov.curve != null || bind.ov.opacity != null || bind.ov.blend != null
    // The reset button clears every transform override.
    Section("Transform", open, onToggle, active, trailing = {
        ResetBtn(dirty, remember(bind) {
            {
                // Keying remember on bind keeps the same lambda across recompositions until bind
                // changes.
                bind.text {
                    it.copy(rotate = null, scaleX = null, scaleY = null, mirror = null, curve = null, opacity = null, blend = null)
                }
            }
        })
    }) {
        transformSectionContent(bind, keys)
    }
}
