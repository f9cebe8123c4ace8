/*
 * Holds two editor style helpers: one applies a preset's caption style through a StyleBind, and
 * one draws a small fixed preview card from an AiEditCards.Card's colours. applyPreset passes both
 * style transforms to b.look in a single call. AiEditCard only reads the card's paper, accent, ink
 * and caption colours and keeps no state.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Wt
import com.rentaro.core.edit.TemplateRules
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.LineOverride
import com.rentaro.core.model.StylePreset

// Applies the preset's style both to the base caption style and to every line override.
internal fun applyPreset(b: StyleBind, s: CaptionStyle) {
    // The first lambda rewrites the base CaptionStyle and the second rewrites each LineOverride,
    // both through TemplateRules.applyPreset with the same style s; the leading null is passed
    // through unchanged.
    b.look(
        null,
        { cur: CaptionStyle -> TemplateRules.applyPreset(cur, s) },
        { l: LineOverride -> TemplateRules.applyPreset(l, s) }
    )
}

@Composable
internal fun AiEditCard(card: AiEditCards.Card) {
    // Centres the preview in whatever space the caller gives it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Scaling by 0.8 gives 83.2 by 51.2 dp. In the card below, the rotation comes before
        // shadow and clip, so both tilt with it, and clip comes before background, so the paper
        // fill gets the 5 dp corners.
        Box(Modifier.size(104.dp * 0.8f, 64.dp * 0.8f)) {
            // Slightly tilted caption card with its accent bar, title and underline.
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(83.dp, 32.dp)
                    .graphicsLayer { rotationZ = -3f }
                    .shadow(4.dp, RoundedCornerShape(5.dp))
                    .clip(RoundedCornerShape(5.dp))
                    .background(card.paper)
            ) {
                // At 32 dp the accent bar matches the card's height, so it runs down the whole
                // left edge.
                Box(Modifier.size(4.dp, 32.dp).background(card.accent))
                T(
                    "Big idea",
                    12f,
                    card.ink,
                    Wt.Bold,
                    Modifier.padding(start = 10.dp, top = 4.dp),
                    leading = 1f
                )
                // The 20 dp top padding places the underline below the title, which starts 4 dp
                // from the top.
                Box(
                    Modifier
                        .padding(start = 10.dp, top = 20.dp)
                        .size(45.dp, 3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(card.accent)
                )
            }
            // This text is aligned to the bottom centre of the scaled box, under the tilted card,
            // and drawn in the card's caption colour.
            T(
                "said out loud",
                9f,
                card.caption,
                Wt.Bold,
                Modifier.align(Alignment.BottomCenter),
                leading = 1f
            )
        }
    }
}
