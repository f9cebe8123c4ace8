/*
 * Turns a recording into an audio MediaAsset by probing its file.
 */
package com.rentaro.app.ui.editor.sheets

import com.rentaro.app.ui.editor.MediaLibrary
import com.rentaro.core.model.MediaAsset
import com.rentaro.core.model.MediaKind

/**
 * The file's name minus extension is the first probe argument.
 */
internal fun probeRecording(r: MediaLibrary.Recording, name: String): MediaAsset =
    MediaLibrary.probe(r.file.nameWithoutExtension, MediaKind.AUDIO, name, r.file)
