package com.rentaro.app.ui.editor.aitools

import com.rentaro.core.edit.ShotChanges
import com.rentaro.core.model.MainClip

/** Cuts in [c]'s span. */
internal fun shotCuts(
    frames: List<ShotChanges.Frame>,
    c: MainClip,
    mode: ShotChanges.Mode,
): List<Long> = ShotChanges.find(frames, c.inMs, c.outMs, mode)
