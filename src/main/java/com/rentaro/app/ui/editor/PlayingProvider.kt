package com.rentaro.app.ui.editor

// ctl.playing is read inside the lambda body (deferred to call time), not captured as a value.
private fun playingProvider(ctl: EditorController) = { ctl.playing }
