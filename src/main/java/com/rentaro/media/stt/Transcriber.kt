package com.rentaro.media.stt

import android.net.Uri
import com.rentaro.core.model.Transcript

/** Speech-to-text engine: turns the audio of [source] into a timed [Transcript]. */
interface Transcriber {
    suspend fun transcribe(source: Uri, options: SttOptions, onProgress: (Float) -> Unit): Transcript
}
