package com.rentaro.app.ui.editor.shell

import androidx.compose.ui.graphics.Color
import com.rentaro.app.ui.design.AppColors
import com.rentaro.app.ui.design.withAlpha

/**
 * Per-lane-kind colour identity (graphic / effect / audio): the idle fill, the
 * lit accent, the ring and the ink colour of a lane, plus the icon name of each
 * kind. Any unknown kind falls back to graphic.
 */
internal class LayerTone(
    val idle: Color,
    val lit: Color,
    val ring: Color,
    val ink: Color,
) {
    companion object {
        private val GRAPHIC = LayerTone(
            withAlpha(AppColors.violet500, 0.35f),
            AppColors.violet400, Color(0xFFDDD6FF), Color(0xFFEDE9FE),
        )
        private val EFFECT = LayerTone(
            withAlpha(AppColors.sky500, 0.30f),
            AppColors.sky400, AppColors.sky200, Color(0xFFDFF2FE),
        )
        private val AUDIO = LayerTone(
            withAlpha(AppColors.emerald500, 0.30f),
            AppColors.emerald400, Color(0xFFA4F4CF), Color(0xFFD0FAE5),
        )

        /**
         * Matching is exact and case-sensitive; any other string, including "graphic", gets the
         * graphic tone.
         */
        fun of(kind: String): LayerTone =
            if (kind == "effect") EFFECT else if (kind == "audio") AUDIO else GRAPHIC

        /**
         * Uses the same fallback as of(), so an unknown kind gets the graphic tone and the graphic
         * icon together.
         */
        fun icon(kind: String): String =
            if (kind == "effect") "SlidersHorizontal" else if (kind == "audio") "Music2" else "Shapes"
    }
}
