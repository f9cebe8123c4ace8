package com.rentaro.app.ui.editor

/** Identity predicate over a Boolean, used by [EditorController.queueAutoRealign]. */
internal val passThrough: suspend (Boolean) -> Boolean = { it }
