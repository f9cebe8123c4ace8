package com.rentaro.app.ui.editor

import com.rentaro.app.export.ExportCenter
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted state to [collector] after passing it through [calmState].
 */
private class CalmStateMapper(
    private val collector: FlowCollector<ExportCenter.State>,
) : FlowCollector<ExportCenter.State> {
    override suspend fun emit(value: ExportCenter.State) {
        // Each state is mapped one-to-one and none are dropped. A slow downstream collector
        // suspends the upstream emitter.
        collector.emit(calmState(value))
    }
}
