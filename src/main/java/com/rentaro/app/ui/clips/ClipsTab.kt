/*
 * Starts clip jobs from a picked video or a pasted link, lists them with one card per job and one
 * row per clip, and lets each clip play, take a new title, open for editing, be made, or be saved.
 * ClipsTab keeps the page state in remembered MutableStates and passes them by reference to the
 * load, poll, reload and cancel helpers, which write their results back so recomposition shows
 * them. While a start runs, `starting` holds a label that disables both start buttons; once the
 * start ends it is cleared and the list is reloaded. Each row keeps its own busy flags and passes
 * them to the helper it launches.
 */
package com.rentaro.app.ui.clips

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.rentaro.app.AppGraph
import com.rentaro.app.data.clips.ClipsDemo
import com.rentaro.app.data.clips.ClipsStore
import com.rentaro.app.ui.common.AlertBox
import com.rentaro.app.ui.common.FormField
import com.rentaro.app.ui.common.SubmitButton
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.preview.EditPlayer
import com.rentaro.core.clips.ClipItem
import com.rentaro.core.clips.ClipJob
import com.rentaro.core.clips.ClipLinks
import com.rentaro.core.clips.ClipOptions
import com.rentaro.core.clips.HookStyles
import com.rentaro.core.model.Project
import com.rentaro.core.plan.Tiers
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/**
 * The dashboard's clips tab: a picked video or a pasted link starts a clip job; the jobs show with
 * their progress, refreshed while the tab is shown; each finished clip plays, takes a new title,
 * opens in the editor or saves to the gallery, a running job can be cancelled, and clip minutes
 * are bought from the packs sheet.
 */
@Composable
fun ClipsTab(graph: AppGraph, onOpenProject: (Project) -> Unit) {
    // Used to read the picked file, to find the app's external files directory, and passed on to
    // each clip row.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet ("Loading your clips…"), while an empty list shows the
    // empty message. loadClips replaces it only on a successful load, so a failed load keeps the
    // jobs already shown.
    val jobs = remember { mutableStateOf<List<ClipJob>?>(null) }
    // Filled from a successful load only when the result carries a balance. The header divides it
    // by 60 to show minutes.
    val balance = remember { mutableStateOf(0.0) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // loadClips adds one for each failed load and resets it to 0 on a successful one, so it counts
    // failures in a row.
    val misses = remember { mutableStateOf(0) }
    // Null until the first successful load, which copies the load result's links flag into it.
    val linksOn = remember { mutableStateOf<Boolean?>(null) }
    // Set by an Unavailable load result and cleared by the next successful one.
    val unavailable = remember { mutableStateOf(false) }
    val signedOut = remember { mutableStateOf(false) }
    val packs = remember { mutableStateOf(false) }
    // Non-null while a job is starting. It is both the busy flag and the label shown on the pick
    // button, and startClips rewrites it with the upload percentage.
    val starting = remember { mutableStateOf<String?>(null) }
    // Shown ahead of loadError in the alert box, so a start failure hides a load failure until it
    // is cleared.
    val startError = remember { mutableStateOf<String?>(null) }
    val link = remember { mutableStateOf("") }
    // Launches without waiting, in the tab's scope. Each card and row gets this so it can refresh
    // the list after a render or title change.
    val reload: () -> Unit = { scope.launch { reloadClips(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut) } }

    // A picked video is uploaded and a clip job made from it; the demo picks its named file.
    fun take(uri: Uri, demoSeconds: Double?) {
        // The old error is cleared and `starting` is set before the coroutine starts, so the
        // button is disabled at once and a second pick cannot overlap this one.
        startError.value = null
        starting.value = "Reading your video…"
        scope.launch {
            // startClips returns null on success, or the text to show. Exceptions are caught
            // inside it, so this line never throws.
            startError.value = startClips(context, graph.clips, uri, demoSeconds, starting)
            // Cleared before the reload suspends, so the buttons are enabled again even while the
            // refresh is still running.
            starting.value = null
            reloadClips(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
        }
    }
    // A cancelled picker hands back null, and then nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { take(it, null) } }

    // Loaded on each resume and polled while shown; a pause stops the polling.
    LifecycleResumeEffect(Unit) {
        // The first load finishes before polling starts, so polling begins with the state already
        // filled.
        val job = scope.launch {
            loadClips(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
            pollClipJobs(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
        }
        // The launched job is handed to CancelJobOnPause, which is what this resume effect
        // returns.
        CancelJobOnPause(this, job)
    }

    // The packs sheet is drawn over the list inside this Box.
    Box(Modifier.fillMaxSize()) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Integer division rounds down. For example, a balance of 150.0 shows "2 min".
                T("${balance.value.toInt() / 60} min of clips left", 13f, W.zinc300, Wt.semibold, modifier = Modifier.weight(1f))
                T("Buy minutes", 12f, W.amber300, Wt.semibold, modifier = Modifier.press { packs.value = true }.padding(8.dp))
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SubmitButton(
                    "Pick a long video", enabled = starting.value == null, busy = starting.value != null, busyLabel = starting.value,
                    trailing = "Plus", modifier = Modifier.fillMaxWidth(),
                ) {
                    // When ClipsDemo.pick names a file, it is taken from "demo/<name>" in the
                    // app's external files directory along with ClipsDemo.pickSeconds, and the
                    // system picker is skipped.
                    val demo = ClipsDemo.pick
                    if (demo != null) take(Uri.fromFile(File(context.getExternalFilesDir(null), "demo/$demo")), ClipsDemo.pickSeconds.toDouble())
                    else picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }
                FormField(link.value, { link.value = it }, "Paste a video link", leading = "Link2")
                // Enabled only when the field holds text other than spaces and no start is
                // running.
                SubmitButton("Make clips from the link", enabled = link.value.isNotBlank() && starting.value == null, busy = starting.value != null) {
                    // Repeats the busy check inside the click handler, so a tap that arrives
                    // before recomposition cannot start a second job.
                    if (starting.value != null) return@SubmitButton
                    startError.value = null
                    starting.value = "Starting your clips…"
                    scope.launch {
                        // ClipLinks.usable checks the link first. A Bad result shows its error
                        // without calling createFromLink. An Ok result passes r.url on, clears the
                        // field on success, and otherwise shows the server's error or a fallback.
                        startError.value = when (val r = ClipLinks.usable(link.value)) {
                            is ClipLinks.Result.Bad -> r.error
                            is ClipLinks.Result.Ok -> graph.clips.createFromLink(r.url, ClipOptions.DEFAULT)
                                .let { if (it.ok) null.also { link.value = "" } else it.error ?: "The clips could not be started. Please try again." }
                        }
                        starting.value = null
                        reloadClipsAgain(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut)
                    }
                }
            }
            // AlertBox gets null when neither error is set.
            AlertBox(startError.value ?: loadError.value, error = true)
            // The first matching case wins: unavailable, then signed out, then loading, then
            // empty. The job cards below are outside this `when`, so any jobs already loaded still
            // show beneath the message.
            when {
                unavailable.value -> T("Clips aren't available right now. Please try again later.", 13f, W.zinc400)
                // Tapping the session-ended message runs signOutQuietly in the tab's scope.
                signedOut.value -> T(
                    "Your session ended. Sign in again to see your clips.", 13f, W.zinc400,
                    modifier = Modifier.press { scope.launch { signOutQuietly(graph) } },
                )
                jobs.value == null -> T("Loading your clips…", 13f, W.zinc500)
                jobs.value.orEmpty().isEmpty() -> T("No clips yet. Clips cut from your long videos show here.", 13f, W.zinc500)
            }
        }
        // Keyed by job id, so each card and its rows keep their remembered state (playing, saving,
        // titling) when a refresh reorders the list.
        items(jobs.value.orEmpty(), key = { it.id }) { job ->
            ClipJobCard(graph, job, onOpenProject, reload) {
                // Cancelling runs in the tab's scope, and cancelAndReload receives the same page
                // states as the loads.
                scope.launch { cancelAndReload(graph.clips, job.id, jobs, balance, loadError, misses, linksOn, unavailable, signedOut) }
            }
        }
    }
    // The sheet opens while `packs` is true and is given the type of the first entry in
    // Tiers.CLIP_PACKS. Its trailing callback runs loadClips again to pick up the new balance.
    ClipPacksSheet(graph, packs.value, Tiers.CLIP_PACKS.first().type, onClose = { packs.value = false }) {
        scope.launch { loadClips(graph.clips, jobs, balance, loadError, misses, linksOn, unavailable, signedOut) }
    }
    }
}

/** Uploads the picked video and starts a clip job on it; null, or why it did not start. */
private suspend fun startClips(context: Context, clips: ClipsStore, uri: Uri, demoSeconds: Double?, starting: MutableState<String?>): String? {
    // Null here means the video could not be described.
    val picked = describePicked(context, uri, demoSeconds)
    // Returns the read error when either the description or its length is missing.
    val seconds = picked?.seconds ?: return "This video could not be read. Please pick another one."
    return try {
        // The extension is taken after the last dot, with "mp4" when there is none: "talk.mov"
        // gives "mov" and "talk" gives "mp4". Upload progress from 0 to 1 is shown as a whole
        // percent, so 0.423 shows "Uploading 42%".
        val key = clips.send(uri, picked.size, picked.name.substringAfterLast('.', "mp4"), picked.type) { starting.value = "Uploading ${(it * 100).roundToInt()}%" }
        // The length is sent in milliseconds, so 83.4567 s becomes 83457. The options are built
        // from the length in seconds.
        val reply = clips.create(key, picked.name, (seconds * 1000).roundToLong(), ClipOptions.forVideo(seconds))
        if (reply.ok) null else reply.error ?: "The clips could not be started. Please try again."
    } catch (e: Exception) {
        e.message ?: "The video could not be uploaded. Please try again."
    }
}

@Composable
private fun ClipJobCard(graph: AppGraph, job: ClipJob, onOpenProject: (Project) -> Unit, reload: () -> Unit, onCancel: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().surface(W.white(0.03f), W.white(0.06f), r12).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T(job.name, 13f, W.zinc100, Wt.semibold, maxLines = 1)
                // A running job shows its stage and a rounded percent, so pct 0.374 shows "37%". A
                // finished job shows its error if it has one, and otherwise its clip count.
                T(if (job.active) "${job.stageLabel} · ${(job.pct * 100).roundToInt()}%" else job.error ?: "${job.clips.size} clips", 11f, W.zinc500)
            }
            // Only a running job offers Cancel.
            if (job.active) T("Cancel", 12f, W.red300, Wt.semibold, modifier = Modifier.press(onClick = onCancel).padding(8.dp))
        }
        job.clips.forEach { clip -> ClipRow(graph, job, clip, onOpenProject, reload) }
    }
}

@Composable
private fun ClipRow(graph: AppGraph, job: ClipJob, clip: ClipItem, onOpenProject: (Project) -> Unit, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no error. The error line shows only when the string is non-empty.
    val err: MutableState<String> = remember { mutableStateOf("") }
    val opening = remember { mutableStateOf(false) }
    // Holds the save percentage as text, or null when idle. It is set to "0" before the launch, so
    // the button disables at once and shows "0%".
    val saving = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val titling = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The hook is shown in place of the title when the clip has one.
        T(clip.hook ?: clip.title, 12f, W.zinc200, maxLines = 2)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Play and Hide appear only when the clip has a play URL.
            clip.urls.play?.let { T(if (playing.value) "Hide" else "Play", 12f, W.amber300, Wt.semibold, modifier = Modifier.press { playing.value = !playing.value }.padding(8.dp)) }
            T("Title", 12f, W.amber300, Wt.semibold, modifier = Modifier.press { titling.value = true }.padding(8.dp))
            T(
                if (opening.value) "Opening…" else "Edit", 12f, W.amber300, Wt.semibold,
                modifier = Modifier.press(enabled = !opening.value) {
                    // Set before launching, so repeated taps are ignored. openClipForEdit receives
                    // `opening` and `err` to report back through them.
                    opening.value = true
                    scope.launch {
                        // The shots run in graph.clips.work rather than this row's scope, because
                        // a rememberCoroutineScope is cancelled when its row leaves composition.
                        // They run only when ClipsShots.steps is set and the context is an
                        // Activity.
                        openClipForEdit(context, graph, job, clip, { p ->
                            onOpenProject(p)
                            // The clipsSteps hook shoots the editor the clip opened in.
                            if (ClipsShots.steps != null && context is Activity) graph.clips.work.launch { runEditorTourShots(context, EditPlayer.framesShown.get()) }
                        }, err, opening)
                    }
                }.padding(8.dp),
            )
            // A clip whose captioned cut is not made yet (a new title) is made first, then saved.
            if (!clip.captioned) T(
                if (asking.value || clip.rendering) "Making…" else "Make video", 12f, W.zinc300, Wt.semibold,
                modifier = Modifier.press(enabled = !asking.value && !clip.rendering) {
                    // Set before launching. renderClipForDownload receives `asking` and `err`
                    // together with a lambda that turns the render reply into null or an error
                    // text.
                    asking.value = true
                    scope.launch {
                        renderClipForDownload({ j, c -> graph.clips.render(j.id, c.id).let { if (it.ok) null else it.error ?: "The clip could not be made. Please try again." } }, job, clip, err, asking)
                        // Reloads after the render request, so the clip's `rendering` and
                        // `captioned` flags come back updated.
                        reload()
                    }
                }.padding(8.dp),
            ) else T(
                saving.value?.let { "$it%" } ?: "Save", 12f, W.zinc300, Wt.semibold,
                modifier = Modifier.press(enabled = saving.value == null) {
                    saving.value = "0"
                    scope.launch { saveClipToDevice({}, context, graph, job, clip, saving, err) }
                }.padding(8.dp),
            )
        }
        // The player exists only while `playing` is true. Hiding it removes ClipPlayer from
        // composition, and its DisposableEffect then disposes through PlayerDisposable.
        if (playing.value) clip.urls.play?.let { ClipPlayer(it, clip.aspect) }
        // The editor opens with the current hook or title and the clip's style, or with the first
        // style in HookStyles.STYLES. The save lambda returns null and reloads on success, and
        // otherwise returns the error text. The last lambda closes the editor.
        if (titling.value) TitleEditor(clip.hook ?: clip.title, clip.hookStyle ?: HookStyles.STYLES[0].id, { text, style ->
            graph.clips.hook(job.id, clip.id, text, style).let { if (it.ok) null.also { reload() } else it.error ?: "The title could not be saved. Please try again." }
        }) { titling.value = false }
        if (err.value.isNotEmpty()) T(err.value, 11f, W.red300)
    }
}

/** The clip's video, playing, at its own shape once the player knows it. */
@Composable
private fun ClipPlayer(url: String, aspect: Float) {
    val context = LocalContext.current
    // Zero until the listener reports the video's size.
    val size = remember { mutableStateOf(IntSize.Zero) }
    // A new player is built only when the URL changes. It is prepared and set to start playing as
    // soon as it is ready.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true }
    }
    // The listener is attached once per player, and both the player and the listener go to
    // PlayerDisposable for cleanup.
    DisposableEffect(player) {
        val listener = VideoSizeListener(size)
        player.addListener(listener)
        PlayerDisposable(player, listener)
    }
    // Uses the reported size once the width is known, so 1080×1920 gives 0.5625. Until then it
    // falls back to the clip's stored aspect.
    val ratio = size.value.takeIf { it.width > 0 }?.let { it.width.toFloat() / it.height } ?: aspect
    // The TextureView is created once and handed to the player. The view takes 60% of the width,
    // and its height follows the ratio.
    AndroidView({ TextureView(it).also { v -> player.setVideoTextureView(v) } }, Modifier.fillMaxWidth(0.6f).aspectRatio(ratio))
}

/** A new title for the clip: the field, and its buttons beside or under it. */
@Composable
private fun TitleEditor(start: String, style: String, onSave: suspend (String, String) -> String?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from `start` only once, because remember has no key. A later change to `start` does
    // not reset text the user typed.
    val text = remember { mutableStateOf(start) }
    // Passed to saveTitle together with the text.
    val styleState = remember { mutableStateOf(style) }
    val saving = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // TitleEditorMeasurePolicy positions the field and the row of buttons relative to each other.
    Layout(
        content = {
            FormField(text.value, { text.value = it }, "A title of a few words")
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(
                    if (saving.value) "Saving…" else "Use this title", 12f, W.amber300, Wt.semibold,
                    modifier = Modifier.press(enabled = !saving.value) {
                        // Set before launching, so the button disables. saveTitle receives the
                        // states it needs to report the result and to close the editor.
                        saving.value = true
                        scope.launch { saveTitle(onSave, onClose, text, styleState, saving, err) }
                    }.padding(8.dp),
                )
                T("Cancel", 12f, W.zinc400, Wt.semibold, modifier = Modifier.press(onClick = onClose).padding(8.dp))
            }
        },
        measurePolicy = TitleEditorMeasurePolicy,
    )
    // The save error is drawn after the laid-out field and buttons.
    err.value?.let { T(it, 11f, W.red300) }
}
