package com.rentaro.app.ui.editor

/** The canvas mode: plain, moving a caption, enlarged preview, or moving the video. */
enum class Mode { NONE, POSITION, ENLARGED, MOVE_VIDEO }
