package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord

/**
 * A scene: its key and index, span, timing (`open`, `leave`, `close`), lead
 * words, optional anchor, runs, optional band, pre words, flags and extras.
 */
data class Scene(
    val key: String,
    val index: Int,
    val span: KSpan,
    val open: Double,
    val leave: Double,
    val close: Double,
    val lead: List<CleanWord>,
    val anchor: Anchor? = null,
    val runs: List<Run>,
    val band: SceneBand? = null,
    val pre: List<CleanWord>,
    val flash: Boolean,
    val hang: Boolean,
    val ownRead: Boolean,
    val extras: SceneExtras,
    val wants: ExtrasForResult,
)
