package com.rentaro.render.captions.looks.finch

// ─── paths ──────────────────────────────────────────────────────────────────────

/** The row a caption takes. */
sealed class RowPath {
    /**
     * Every concrete path subclass must override this with its own label.
     */
    abstract val kind: String
}
