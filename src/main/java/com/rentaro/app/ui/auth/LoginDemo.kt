package com.rentaro.app.ui.auth

/**
 * Single process-wide holder; null means no demo steps are set.
 */
object LoginDemo {
    /** Demo steps; volatile so writes are seen across threads. */
    @Volatile
    var steps: String? = null
}
