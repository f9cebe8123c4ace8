package com.rentaro.app.ui.dashboard

/** One entry per dashboard screen. */
internal enum class Dest { PROJECTS, SETTINGS, TUTORIAL, CLIPS }
