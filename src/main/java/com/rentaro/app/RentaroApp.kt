package com.rentaro.app

import android.app.Application
import com.rentaro.core.edit.NumberText

/**
 * Process-wide wiring: one [AppGraph] created in [onCreate], read by every
 * screen via [graph].
 */
class RentaroApp : Application() {
    /**
     * Reading graph before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        NumberText.apply()
        graph = AppGraph(this)
    }
}
