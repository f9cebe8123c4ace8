package com.rentaro.app.transcribe

/** Where preparing a project stands. */
enum class Phase { EXTRACTING, TRANSCRIBING, ALIGNING, ERROR, DONE }
