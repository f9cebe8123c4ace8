/*
 * Defers the SoundFiles.sfx lookup for one effect id until load() runs; load() returns a nullable
 * File.
 */
package com.rentaro.app.ui.editor.sheets

import android.content.Context

import com.rentaro.render.audio.SoundFiles

import java.io.File

private class SfxFileLoader(
    private val context: Context,
    private val sfxId: String,
) {
    fun load(): File? = SoundFiles.sfx(context, sfxId)
}
