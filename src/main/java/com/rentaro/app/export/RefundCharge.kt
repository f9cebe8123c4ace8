package com.rentaro.app.export

import com.rentaro.app.AppGraph

// ======================= refundCharge =======================
/**
 * Refunds an export's meter charge; the refund result is ignored.
 */
internal suspend fun refundCharge(graph: AppGraph, chargeId: String) {
    // Refund's return value is discarded; callers learn nothing of its outcome.
    graph.exportMeter.refund(chargeId)
}
