package com.rentaro.app.ui.common

/** Session-only "dismissed" memory for the site notice. */
internal object SiteNoticeSession {
    /**
     * Holds only the last dismissed text, in memory, never persisted.
     */
    var hidden: String? = null
}
