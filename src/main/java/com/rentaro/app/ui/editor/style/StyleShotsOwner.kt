/*
 * Supplies a lifecycle, a saved-state registry and a view-model store without an activity, already
 * resumed once constructed.
 */
package com.rentaro.app.ui.editor.style

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/** Standalone, always-resumed lifecycle, saved-state and view-model owner. */
class StyleShotsOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val reg = LifecycleRegistry(this)
    private val ssr = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()
    /**
     * Saved state is restored from an empty Bundle while the lifecycle is still INITIALIZED, as
     * the registry requires. Only then is the state moved to RESUMED.
     */
    init { ssr.performRestore(Bundle()); reg.currentState = Lifecycle.State.RESUMED }
    override val lifecycle: Lifecycle get() = reg
    override val savedStateRegistry: SavedStateRegistry get() = ssr.savedStateRegistry
}
