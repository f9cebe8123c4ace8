/*
 * Shows a checkout failure either as one line of red text or, when the failure has a fallback, as
 * an amber panel whose button reports that fallback's type to the caller through onChoosePass. The
 * busy flag dims the button and passes enabled = false to its press handler.
 */
package com.rentaro.app.ui.paywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.core.plan.CheckoutFailures

// Draws the failure message, and when a fallback plan exists, a warning panel with a
// button that chooses that fallback.
@Composable
fun CheckoutFailureNotice(
    message: String?,
    failure: CheckoutFailures.Failure?,
    busy: Boolean,
    modifier: Modifier = Modifier,
    onChoosePass: (String) -> Unit,
) {
    // The failure's own message wins over the message argument. For example, failure message "A"
    // and message "B" shows "A". When both are null, the function returns before drawing anything.
    val shownMessage = failure?.message ?: message ?: return
    // No fallback — single red line, no card surface.
    val fallback = failure?.fallback ?: run {
        T(
            text = shownMessage,
            color = W.red400,
            size = 12f,
            modifier = modifier,
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .surface(
                bg = W.amber400.a(0.08f),
                border = W.amber400.a(0.30f),
                shape = r12,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            T(text = "⚠️", size = 12f, leading = 1.625f)
            T(
                text = shownMessage,
                color = SW.amber100.a(0.90f),
                size = 12f,
                leading = 1.625f,
            )
        }
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .graphicsLayer { alpha = if (busy) 0.6f else 1f }
                .surface(bg = W.amber400, border = null, shape = r8)
                .press(enabled = !busy, shape = r8) { onChoosePass(fallback.type) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            T(
                text = fallback.cta,
                color = W.zinc950,
                size = 13f,
                weight = Wt.bold,
            )
        }
    }
}
