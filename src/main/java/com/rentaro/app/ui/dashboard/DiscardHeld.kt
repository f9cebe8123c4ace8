package com.rentaro.app.ui.dashboard

import com.rentaro.app.AppGraph

/** Throw away a held entry: deletes its project and discards its staged file. */
internal suspend fun discardHeld(held: Held?, graph: AppGraph) {
    // A null held entry does nothing; the project is deleted before the staged file is discarded.
    held?.project?.let { graph.projects.delete(it.id) }
    held?.staged?.let { graph.projects.discard(it) }
}
