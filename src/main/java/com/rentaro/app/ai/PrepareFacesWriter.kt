/*
 * Merges a nullable face pack with the scan result's pack, encodes it, and replaces the file's
 * contents with the bytes.
 */
package com.rentaro.app.ai

import com.rentaro.core.ai.Faces
import java.io.File

internal class PrepareFacesWriter(
    private val file: File,
    private val have: Faces.Pack?,
    private val result: FaceScan.Result,
) {
    operator fun invoke() {
        file.writeBytes(Faces.encode(Faces.merge(have, result.pack)))
    }
}
