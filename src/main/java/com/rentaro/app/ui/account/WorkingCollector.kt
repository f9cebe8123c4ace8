package com.rentaro.app.ui.account

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the working label once the checkout is no longer busy.
 */
internal class WorkingCollector(private val working: MutableState<String?>) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only false clears the label. True leaves whatever label is set.
        if (!value) working.value = null
    }
}
