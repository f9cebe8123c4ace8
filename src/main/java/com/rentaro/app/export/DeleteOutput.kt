package com.rentaro.app.export

import java.io.File

// ======================= deleteOutput =======================
/**
 * Removes an export's output file.  Best-effort: returns whether the
 * file was deleted.
 */
internal suspend fun deleteOutput(out: File): Boolean {
    // False when the file is missing or could not be removed.
    return out.delete()
}
