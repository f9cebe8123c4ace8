package com.rentaro.app.export

/**
 * Process-wide holder of the current export's state. The UI only reads
 * [state]; a terminal Done/Failed state stays until [clear] acknowledges it.
 */
object ExportCenter {
    sealed interface State {
        data object Idle : State

        data class Running(val projectId: String, val percent: Int, val startedAt: Long) : State

        data class Done(
            val projectId: String,
            val result: com.rentaro.render.export.LocalExporter.Result,
            /** Gallery uri of the saved export, or null when it was not saved there. */
            val galleryUri: android.net.Uri?,
            val inGallery: Boolean = galleryUri != null,
        ) : State

        data class Failed(
            val projectId: String,
            val message: String,
            /** true = the user cancelled the export. */
            val cancelled: Boolean = false,
        ) : State
    }

    /**
     * Writers inside the module set this; the UI sees only the read-only view.
     */
    internal val mutable = kotlinx.coroutines.flow.MutableStateFlow<State>(State.Idle)
    val state: kotlinx.coroutines.flow.StateFlow<State> = mutable

    /** Acknowledge the terminal state (UI dismissed / refreshed) so it
     *  doesn't linger forever.  Two guards on top of the projectId
     *  match: (1) NEVER wipe a Running job, (2) don't clear a stale
     *  event from ANOTHER project after the user switched. */
    fun clear(projectId: String) {
        // One snapshot feeds both checks, so they judge the same state.
        val s = mutable.value
        // A Running export is never cleared, even for the matching project.
        if (s is State.Running) return
        // Idle maps to null, so clearing twice or for another project leaves the state unchanged.
        if (projectIdOrNull(s) == projectId) mutable.compareAndSet(s, State.Idle)
    }

    private fun projectIdOrNull(s: State): String? = when (s) {
        is State.Running -> s.projectId
        is State.Done -> s.projectId
        is State.Failed -> s.projectId
        State.Idle -> null
    }
}
