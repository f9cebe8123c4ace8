package com.rentaro.render.captions.looks.kit

/** Frame transforms sorted by time. */
data class SceneTrack(val moves: List<SceneMove>)
