package com.rentaro.render.captions.looks.kit

/**
 * Resolved camera feed: the `use` mode plus the optional solve, area read
 * and scene track.
 */
data class CameraFeed(val use: String, val solve: ReadSolve?, val area: ReadArea?, val track: SceneTrack?)
