package com.rentaro.app.ui.clips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.AlertBox
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob
import com.rentaro.core.model.Project
import com.rentaro.core.plan.Tiers
import kotlinx.coroutines.launch

/**
 * The dashboard's clips tab: the clip jobs with their progress, refreshed while the tab is shown;
 * each finished clip opens in the editor or saves to the gallery, a running job can be cancelled,
 * and clip minutes are bought from the packs sheet.
 */
@Composable
fun ClipsTab(graph: AppGraph, onOpenProject: (Project) -> Unit) {
    val scope = rememberCoroutineScope()
    val jobs = remember { mutableStateOf<List<ClipJob>?>(null) }
    val balance = remember { mutableStateOf(0.0) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val misses = remember { mutableStateOf(0) }
    val linksOn = remember { mutableStateOf<Boolean?>(null) }
    val unavailable = remember { mutableStateOf(false) }
    val signedOut = remember { mutableStateOf(false) }
    val packs = remember { mutableStateOf(false) }

    // Loaded on each resume and polled while shown; a pause stops the polling.
    LifecycleResumeEffect(Unit) {
        val job = scope.launch {
            loadClips(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
            pollClipJobs(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
        }
        CancelJobOnPause(this, job)
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                T("${balance.value.toInt() / 60} min of clips left", 13f, W.zinc300, Wt.semibold, modifier = Modifier.weight(1f))
                T("Buy minutes", 12f, W.amber300, Wt.semibold, modifier = Modifier.press { packs.value = true }.padding(8.dp))
            }
            AlertBox(loadError.value, error = true)
            when {
                unavailable.value -> T("Clips aren't available right now. Please try again later.", 13f, W.zinc400)
                signedOut.value -> T("Your session ended. Sign in again to see your clips.", 13f, W.zinc400)
                jobs.value == null -> T("Loading your clips…", 13f, W.zinc500)
                jobs.value.orEmpty().isEmpty() -> T("No clips yet. Clips cut from your long videos show here.", 13f, W.zinc500)
            }
        }
        items(jobs.value.orEmpty(), key = { it.id }) { job ->
            ClipJobCard(graph, job, onOpenProject) {
                scope.launch { cancelAndReload(graph.clips, job.id, jobs, balance, loadError, misses, linksOn, unavailable, signedOut) }
            }
        }
    }
    ClipPacksSheet(graph, packs.value, Tiers.CLIP_PACKS.first().type, onClose = { packs.value = false }) {
        scope.launch { loadClips(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut) }
    }
}

@Composable
private fun ClipJobCard(graph: AppGraph, job: ClipJob, onOpenProject: (Project) -> Unit, onCancel: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().surface(W.white(0.03f), W.white(0.06f), r12).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T(job.name, 13f, W.zinc100, Wt.semibold, maxLines = 1)
                T(if (job.active) "${job.stageLabel} · ${job.pct.toInt()}%" else job.error ?: "${job.clips.size} clips", 11f, W.zinc500)
            }
            if (job.active) T("Cancel", 12f, W.red300, Wt.semibold, modifier = Modifier.press(onClick = onCancel).padding(8.dp))
        }
        job.clips.forEach { clip -> ClipRow(graph, job, clip, onOpenProject) }
    }
}

@Composable
private fun ClipRow(graph: AppGraph, job: ClipJob, clip: ClipItem, onOpenProject: (Project) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val err: MutableState<String> = remember { mutableStateOf("") }
    val opening = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf<String?>(null) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(clip.title, 12f, W.zinc200, modifier = Modifier.weight(1f), maxLines = 2)
            T(
                if (opening.value) "Opening…" else "Edit", 12f, W.amber300, Wt.semibold,
                modifier = Modifier.press(enabled = !opening.value) {
                    opening.value = true
                    scope.launch { openClipForEdit(context, graph, job, clip, onOpenProject, err, opening) }
                }.padding(8.dp),
            )
            T(
                saving.value?.let { "$it%" } ?: "Save", 12f, W.zinc300, Wt.semibold,
                modifier = Modifier.press(enabled = saving.value == null) {
                    saving.value = "0"
                    scope.launch { saveClipToDevice({}, context, graph, job, clip, saving, err) }
                }.padding(8.dp),
            )
        }
        if (err.value.isNotEmpty()) T(err.value, 11f, W.red300)
    }
}
