/*
 * Provides two reusable composable slot lambdas for the dashboard: one fills a FlowRow with a
 * fixed set of five small label chips, and the other adds bottom clearance inside a lazy list
 * item. Each lambda's receiver scope limits where it can be invoked: FlowRow content or a lazy
 * item. They share no state and need no call order.
 */
package com.rentaro.app.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.surface

/**
 * Because these are vals of an object, each lambda is a single shared instance, created when the
 * object is first accessed.
 */
internal object DashboardSlots {
    /**
     * Language chips laid out in a [androidx.compose.foundation.layout.FlowRow].
     */
    val languageChips: @Composable FlowRowScope.() -> Unit = {
        for (f in listOf<String>("Hindi", "Hinglish", "Tamil", "Bengali", "+8 more")) {
            // One Box per list entry; padding follows surface in the modifier chain, so it insets
            // the label within the surfaced area.
            Box(
                modifier = Modifier.surface(
                    bg = W.white(0.04f),
                    border = W.white(0.06f),
                    shape = RoundedCornerShape(4.dp)
                ).padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false,
            ) {
                // The final entry, "+8 more", is rendered through the same styling as the language
                // names.
                T(
                    text = f,
                    size = 9.0f,
                    color = W.zinc600,
                    weight = Wt.semibold,
                    tracking = Track.wide,
                    upper = true,
                )
            }
        }
    }

    /**
     * Bottom clearance above the navigation bar.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier
                .padding(bottom = 24.dp)
                .navigationBarsPadding()
        )
    }
}
