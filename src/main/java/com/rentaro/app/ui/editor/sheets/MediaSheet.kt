/*
 * Shows the editor's media library sheet: a button that imports files through the system document
 * picker, a button that records a voiceover, and a two-column grid of tiles for the project's own
 * video and each imported asset. Importing hands the picked URIs to importMedia while a shared
 * flag dims the Import button and shows a spinner. Recording state lives in one file-level value,
 * so the button label and toggleRecord read the same state. Stopping a take probes the file off
 * the main thread, then adds both the asset and an audio item in one timeline edit. Each tile
 * sends its actions to the TrackEditor by media id.
 */
package com.rentaro.app.ui.editor.sheets

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.MediaLibrary
import com.rentaro.app.ui.editor.Tool
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.inspect.rememberFrame
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.AudioItems
import com.rentaro.core.model.Ids
import com.rentaro.core.model.MediaKind
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The media library sheet: Import and Voiceover buttons, then a two-column
 * grid with the project's own video and every imported asset.
 */
@Composable
fun MediaSheet(ctl: EditorController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val t = ctl.track
    // The same state object is passed into importMedia, while `importing` reads and writes it
    // through property delegation.
    val importingState = remember { mutableStateOf(false) }
    var importing by importingState

    // An empty list, as when the picker is cancelled, returns before the flag is set, so no
    // spinner appears.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The flag goes up before the coroutine starts, and the finally block lowers it again even
        // if importMedia throws or the scope is cancelled.
        importing = true
        scope.launch {
            try {
                importMedia(uris, t, context, ctl, importingState)
            } finally {
                importing = false
            }
        }
    }

    // Asked for when Voiceover is pressed without the microphone permission.
    val micAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) toggleRecord(ctl, scope, context, t)
        else ctl.showToast("The microphone is blocked for this app. Allow it in the phone's settings, then press Record again.", true, holdMs = 8000L)
    }

    Column(
        Modifier.fillMaxSize().background(W.leftPanel).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Two buttons of equal weight share the row's width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Row(
                Modifier.weight(1f)
                    .height(40.dp)
                    .surface(W.amber500, null, r8)
                    .press(enabled = !importing) {
                        // The filters let the picker offer only video, image and audio files.
                        picker.launch(arrayOf("video/*", "image/*", "audio/*"))
                    }
                    .alpha(if (importing) 0.6f else 1f),
                Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
            ) {
                if (importing) LoaderSpin(14.dp, W.black)
                else Lucide("Upload", 14.dp, W.black)
                T("Import", 12f, W.black, Wt.semibold)
            }
            // `recording` is snapshot state, so this row recomposes when a take starts or stops.
            val isRecording = recording != null
            Row(
                Modifier.weight(1f)
                    .height(40.dp)
                    .surface(
                        if (isRecording) W.red500 else W.white(0.07f),
                        if (isRecording) W.red500 else W.white(0.1f),
                        r8,
                    )
                    .press {
                        // The permission is checked only when starting a take, because stopping
                        // needs no microphone access. Without the permission, micAsk asks for it,
                        // and its callback starts the take only if access is granted.
                        if (isRecording || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            toggleRecord(ctl, scope, context, t)
                        } else {
                            micAsk.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
            ) {
                Lucide("Mic", 14.dp, W.white)
                T(if (isRecording) "Stop" else "Voiceover", 12f, W.white, Wt.semibold)
            }
        }
        T(
            "Videos, photos and sounds from your phone. Track puts one on the main track at the playhead, Overlay puts it over the video, the note puts its sound on an audio row.",
            10.5f, W.zinc500, leading = 1.375f,
        )

        // The project's own video first, then every imported asset.
        val used = t.usedMediaIds()
        // The "main" tile always comes first and is always marked used, so it shows Added and
        // never offers removal. Imported tiles are marked used only when usedMediaIds contains
        // their id.
        val tiles = buildList {
            add(Tile("main", MediaKind.VIDEO, ctl.project.title.ifBlank { "Your video" },
                ctl.project.durationMs, null, used = true, path = ctl.project.sourcePath))
            for (m in ctl.project.timeline.media) {
                add(Tile(m.id, m.kind, m.name, m.durationMs, m.thumb, used = used.contains(m.id), path = m.path))
            }
        }
        // Five tiles give rows of 2, 2 and 1 tiles. The empty weighted Box keeps a lone last tile
        // at half width.
        for (row in tiles.chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (tile in row) MediaTile(ctl, tile, Modifier.weight(1f))
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

// The voiceover being recorded, or null when none is.
private var recording: MediaLibrary.Recording? by mutableStateOf(null)

/**
 * Stops the current take if one is live, and otherwise starts a new one at the playhead.
 */
private fun toggleRecord(
    ctl: EditorController, scope: CoroutineScope, context: Context, t: TrackEditor,
) {
    val live = recording
    if (live != null) {
        // The state is cleared before stop(), so the button flips at once and a quick second press
        // starts a new take instead of stopping this one again.
        recording = null
        val ok = live.stop()
        // Playback that began with the take is paused here.
        if (ctl.playingNow()) ctl.togglePlay()
        scope.launch {
            if (!ok) {
                ctl.showToast("The microphone could not be opened. Close other apps using it, then press Record again.", true, holdMs = 8000L)
                return@launch
            }
            // The take is labelled with the current local time in the medium time format.
            val label = EditorShell.voiceoverName(
                DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault())
                    .format(Date()),
            )
            // The recording is probed on the IO dispatcher to keep file work off the main thread.
            val asset = withContext(Dispatchers.IO) { probeRecording(live, label) }
            // Takes shorter than 100 ms are dropped.
            if (asset.durationMs < 100) return@launch
            // The asset and its audio item go in through one edit. The item starts at the take's
            // startOutMs, and its row comes from AudioItems.freeRow, which gets the audio list as
            // it was before this item.
            t.editTimeline { tl ->
                tl.copy(
                    media = tl.media + asset,
                    audio = tl.audio + AudioItem(
                        id = Ids.make("a"), mediaId = asset.id,
                        startMs = live.startOutMs, durationMs = asset.durationMs,
                        row = AudioItems.freeRow(tl.audio, live.startOutMs, asset.durationMs),
                        label = label,
                    ),
                )
            }
        }
        // This return keeps the stop path from falling through into a new recording.
        return
    }
    try {
        // The take starts at the current playhead position, and playback starts if it was paused.
        val rec = MediaLibrary.startRecording(context, ctl.project.sourcePath, ctl.positionMs)
        if (!ctl.playingNow()) ctl.togglePlay()
        recording = rec
    } catch (_: Exception) {
        ctl.showToast("No microphone was found. Plug one in, then press Record again.", true, holdMs = 8000L)
        recording = null
    }
}

/**
 * Draws one grid tile: a 16:9 preview with duration and Added badges, the name, and action buttons
 * that depend on the media kind.
 */
@Composable
private fun MediaTile(ctl: EditorController, tile: Tile, modifier: Modifier) {
    val t = ctl.track
    val isMain = tile.id == "main"
    // Only the main tile takes a frame from the source video at 500 ms. Imported tiles use their
    // stored thumbnail path instead.
    val frame = if (isMain) rememberFrame(tile.path, 500) else null
    val thumb = tile.thumb
    // The decode is remembered against thumb and frame, so it reruns only when they change.
    // runCatching turns a failed decode into null, and a null result shows a kind icon instead.
    val source = remember(thumb, frame) {
        frame?.asImageBitmap()
            ?: thumb?.let { runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() }
    }
    Column(modifier.surface(W.white(0.03f), W.white(0.08f), r8)) {
        // Thumbnail 16:9
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(W.black(0.4f)), Alignment.Center) {
            val bmp = source
            if (bmp != null) {
                Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Lucide(
                    when (tile.kind) {
                        MediaKind.AUDIO -> "Music2"; MediaKind.IMAGE -> "Image"; else -> "Film"
                    },
                    24.dp, W.zinc500,
                )
            }
            if (tile.durationMs > 0) {
                // The duration is rounded to whole seconds, then split into minutes and
                // zero-padded seconds. For example, 125400 ms gives 125 s, shown as 2:05, and
                // 59600 ms rounds to 60 s, shown as 1:00.
                val total = Math.round(tile.durationMs / 1000.0)
                Box(Modifier.align(Alignment.BottomEnd).padding(4.dp).surface(W.black(0.7f), null, RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp)) {
                    T("${total / 60}:${"%02d".format(total % 60)}", 9f, W.white)
                }
            }
            // `used` is computed by the parent from usedMediaIds when the grid is composed.
            if (tile.used) {
                Row(
                    Modifier.align(Alignment.TopStart).padding(4.dp).surface(W.black(0.7f), null, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide("Check", 10.dp, W.emerald300)
                    T("Added", 9f, W.emerald300, Wt.semibold)
                }
            }
        }
        T(tile.name, 10.5f, W.zinc300, maxLines = 1,
            modifier = Modifier.padding(start = 6.dp, end = 6.dp, top = 4.dp))
        // Videos and photos can go onto the main track or over the video.
        if (tile.kind != MediaKind.AUDIO) {
            Row(Modifier.padding(start = 6.dp, end = 6.dp, top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // These buttons pass the tile id as it is, including "main" for the project's own
                // video.
                TileBtn("Plus", "Track", Modifier.weight(1f)) { t.mediaToMain(tile.id) }
                TileBtn("Layers", "Overlay", Modifier.weight(1f)) { t.addOverlayFrom(tile.id, Tool.MEDIA) }
            }
        }
        // Sound onto an audio row, and removal, which does nothing while the asset is in use.
        Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Image tiles get no sound button, because they carry no sound.
            if (tile.kind == MediaKind.AUDIO || tile.kind == MediaKind.VIDEO) {
                TileBtn("Music2", null, Modifier.weight(1f), small = true) {
                    // Only the main tile passes the label "Your video". Imported media pass null.
                    t.mediaToAudio(tile.id, label = if (tile.id == "main") "Your video" else null)
                }
            }
            // The project's own video has no delete button.
            if (tile.id != "main") {
                TileBtn("Trash2", null, Modifier.weight(1f).alpha(if (tile.used) 0.3f else 1f),
                    small = true) { if (!tile.used) t.removeMedia(tile.id) }
            }
        }
    }
}

/**
 * With small set, the button is 24 dp tall instead of 28 dp, and a null label leaves it icon-only.
 */
@Composable
private fun TileBtn(icon: String, label: String?, modifier: Modifier, small: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier.height(if (small) 24.dp else 28.dp)
            .surface(W.white(0.06f), W.white(0.08f), RoundedCornerShape(4.dp))
            .press(onClick = onClick),
        Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
    ) {
        Lucide(icon, 12.dp, W.zinc300)
        label?.let { T(it, 10.5f, W.zinc300, Wt.semibold) }
    }
    Color.Transparent
}
