package com.rentaro.app.ai

// Progress callback for the track-start run; forwards to on().
internal fun VideoAi.trackStartRProgress(): (Float) -> Unit = this::on
