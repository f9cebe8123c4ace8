package com.rentaro.app.ui.common

/** Demo holder for a site notice text; null when unset. */
object SiteNoticeDemo {
    /**
     * Shared mutable global, so every reader must handle null.
     */
    var text: String? = null
}
