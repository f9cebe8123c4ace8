package com.rentaro.app.ui.editor.graphics

import kotlinx.coroutines.delay

/**
 * Waits while the designs are loading, then fetches them when none are loaded and a reading
 * is available.
 */
internal suspend fun autoAddAwaitDesigns(api: GraphicsApi) {
    // Polls every 200 ms with no timeout until the status leaves "loading".
    while (api.designer.designStatus == "loading") delay(200)
    // Only null triggers a fetch; an empty design list counts as loaded.
    if (api.designer.designs == null) {
        val r = api.reading
        if (r != null) api.designer.fetchDesigns(r, api.ge.taste.tasteJson())
    }
}
