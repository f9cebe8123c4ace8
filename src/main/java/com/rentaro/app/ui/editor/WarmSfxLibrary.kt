package com.rentaro.app.ui.editor

import com.rentaro.core.sfx.SfxLibrary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Warm the SFX library shortly after mount, off the main thread; failures are ignored.
internal suspend fun warmSfxLibrary() {
    delay(1200)
    // runCatching drops any exception, and the result is unused.
    withContext(Dispatchers.Default) { runCatching { SfxLibrary.byGroup("") } }
}
