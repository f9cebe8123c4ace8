package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.PersonSnap

/**
 * Per-render input.
 */
data class FollowInput(
    val personAt: ((Double) -> PersonSnap)? = null,
    val frame: StageFrame,
    val words: List<CleanWord>? = null
)
