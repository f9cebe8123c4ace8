/*
 * Encodes the given pose pack and replaces the file's contents with the bytes.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Poses
import java.io.File

internal class PreparePosesWriter(private val file: File, private val merged: Poses.Pack) {
    operator fun invoke() { file.writeBytes(Poses.encode(merged)) }
}
