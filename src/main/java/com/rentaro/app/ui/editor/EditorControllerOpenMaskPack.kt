package com.rentaro.app.ui.editor

import com.rentaro.render.matte.MaskPack

import java.io.File

/**
 * Best-effort mask open — null if opening the pack throws.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun openMaskPack(f: File): MaskPack? = runCatching { MaskPack.open(f) }.getOrNull()
