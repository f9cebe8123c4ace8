package com.rentaro.app.ui.editor.aitools

import com.rentaro.core.model.Project
import com.rentaro.core.model.SfxInstance
import com.rentaro.core.sfx.AutoSfx

/** Designs sounds for [p]'s caption words, passing [avoid] on to the designer. */
internal suspend fun AiTools.freshSounds(
    dw: List<AutoSfx.DesignWord>,
    p: Project,
    intensity: String,
    avoid: List<Long>,
): List<SfxInstance> = AutoSfx.design(
    dw,
    p.captions.map { it.wordIds },
    AutoSfx.Options(
        intensity,
        "auto",
        avoid,
        p.transcript?.languageCode,
        p.durationMs,
    ),
)
