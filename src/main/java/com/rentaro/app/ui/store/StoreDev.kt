package com.rentaro.app.ui.store

import android.content.Intent

/** Holds the update demo scenario passed in the launching intent. */
internal object StoreDev {
    @Volatile
    var updateDemo: String? = null

    fun read(intent: Intent) {
        // Null when the intent carries no such extra, which also clears any earlier scenario.
        updateDemo = intent.getStringExtra("updateDemo")
    }
}
