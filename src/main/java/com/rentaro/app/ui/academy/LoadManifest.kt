package com.rentaro.app.ui.academy

import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Load this language's manifest and store it under [l]. */
internal suspend fun loadManifest(
    manifests: SnapshotStateMap<String, Map<String, Academy.Entry>?>,
    l: String,
) {
    // This replaces any earlier manifest for l, and the snapshot map recomposes whatever reads it.
    manifests[l] = Academy.manifest(l)
}
