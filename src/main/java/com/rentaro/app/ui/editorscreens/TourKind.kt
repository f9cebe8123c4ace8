package com.rentaro.app.ui.editorscreens

/** Which tour to run. */
enum class TourKind { EDITOR_MOBILE, DASHBOARD }
