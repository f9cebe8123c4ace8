package com.rentaro.app.ai

// Progress callback for the raw track-start sampling; forwards to on().
internal fun VideoAi.trackStartProgress(): (Float) -> Unit = this::on
