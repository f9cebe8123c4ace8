/*
 * Draws a pill-shaped tappable label, filled with the accent and dark text when selected, else the
 * raised surface with primary text.
 */
package com.rentaro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Chip(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Clip precedes background so the fill is rounded, and clickable precedes padding so the
    // padded area is tappable too; disabled chips still draw but ignore taps.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) C.Accent else C.Raised)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) C.OnAccent else C.Text,
        fontSize = 14.sp,
    )
}
