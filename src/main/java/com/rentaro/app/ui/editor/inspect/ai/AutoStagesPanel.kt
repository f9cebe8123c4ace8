/*
 * Draws the inspector controls for a main clip's three auto-look stages and sends each user action
 * back to VideoAi. It reads the clip's look and VideoAi's busy, progress and message state. It
 * maps the running tool id to a stage key, so only that stage shows a progress line. Colour match
 * is turned on by picking a reference tile, either another clip on the track or a picked image,
 * not by its switch. Thumbnails for clip tiles are decoded on the IO dispatcher and reload when
 * their keys change.
 */
package com.rentaro.app.ui.editor.inspect.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The auto-look stages of a main clip: auto adjust, colour match and colour correction, each with an
 * on/off toggle, a status line and a 0..100 intensity slider; the match also has a clip/image picker.
 */
@Composable
fun AutoStagesPanel(ctl: EditorController, c: MainClip) {
    val ai = VideoAi.of(ctl)
    val look = c.look

    // Both "color_match" and "match_stage" count as matching, so a match started either way
    // reports under the match section. Any other busy value, or none, gives null, and then no
    // stage shows progress.
    val stage = when (ai.busy) {
        "color_correct" -> "correct"
        "color_match", "match_stage" -> "match"
        "auto_adjust" -> "auto"
        else -> null
    }
    // The toggles are dimmed and ignore taps while any AI job runs, or while needPicture returns a
    // non-null result for this clip.
    val disabled = ai.busy != null || ai.needPicture(c) != null

    Column(
        Modifier
            .fillMaxWidth()
            .hairline(bottom = true, color = W.white(0.05f))
            .padding(top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Auto adjust ─────────────────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The switch is on when the look holds an auto result. Tapping it then removes that
            // result; otherwise the tap starts a new auto adjust.
            ToggleRow(disabled, "Auto adjust", look?.auto != null) {
                if (look?.auto != null) ai.autoOff(c) else ai.autoAdjust(c)
            }
            StageStatus(stage, ai, "auto", "auto_adjust")
            // The slider exists only while an auto result does. Each move patches the look under
            // the key "auto-k". If the auto result is gone by then, it stays null.
            IntensitySlider(look?.auto?.k) { v ->
                ai.patchLook(c.id, "auto-k") { l -> l.copy(auto = l.auto?.copy(k = v)) }
            }
        }

        // ── Color match ────────────────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // This switch can only turn the match off. Turning it on happens by choosing a
            // reference tile below.
            ToggleRow(disabled, "Color match", look?.match != null) { if (look?.match != null) ai.matchOff(c) }
            T("Apply the colors of another clip or a picture to this clip.", 10.5f, W.zinc500)

            // A cancelled pick delivers a null uri and leaves the look unchanged.
            val pickRef = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null) ai.matchImage(c, uri)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val refClipId = look?.match?.ref
                // Tile numbers follow track position, so skipped clips leave gaps. For example, on
                // clip B of A, B, C the tiles read "Clip 1" and "Clip 3". The clip itself and
                // clips with a non-null needPicture are skipped.
                ctl.track.clips.forEachIndexed { idx, r ->
                    if (r.id == c.id || ai.needPicture(r) != null) return@forEachIndexed
                    val picked = refClipId == r.id
                    // These tiles are dimmed only while a job runs, not by the wider condition
                    // that dims the toggles.
                    RefTile(disabled = ai.busy != null, label = "Clip ${idx + 1}", selected = picked, onClick = { ai.colorMatch(c, r.id, toolId = "match_stage") }) {
                        Box(Modifier.size(62.dp, 44.dp).clip(r6).surface(W.zinc800, if (picked) W.amber400 else W.white(0.08f), r6)) {
                            ClipThumb(ai, r)
                        }
                    }
                }
                // A match taken from a picked picture stores the string "image" as its ref in
                // place of a clip id.
                val pickedImage = refClipId == "image"
                RefTile(disabled = ai.busy != null, label = "Image", selected = pickedImage,
                    onClick = { pickRef.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Box(Modifier.size(62.dp, 44.dp).surface(W.white(0.04f), if (pickedImage) W.amber400 else W.white(0.08f), r6), contentAlignment = Alignment.Center) {
                        Lucide("ImagePlus", 16.dp, color = if (pickedImage) W.amber200 else W.zinc400)
                    }
                }
            }

            // Error messages from either match tool id appear under this section.
            StageStatus(stage, ai, "match", "match_stage", "color_match")
            IntensitySlider(look?.match?.k) { v -> ai.patchLook(c.id, "match-k") { l -> l.copy(match = l.match?.copy(k = v)) } }
        }

        // ── Color correction ───────────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleRow(disabled, "Color correction", look?.correct != null) {
                if (look?.correct != null) ai.correctOff(c) else ai.colorCorrect(c)
            }
            StageStatus(stage, ai, "correct", "color_correct")
            IntensitySlider(look?.correct?.k) { v ->
                ai.patchLook(c.id, "correct-k") { l -> l.copy(correct = l.correct?.copy(k = v)) }
            }
        }
    }
}

@Composable
private fun ToggleRow(disabled: Boolean, label: String, enabled: Boolean, toggle: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(label, 11.5f, W.zinc200, Wt.semibold, Modifier.weight(1f))
        // While disabled the switch is still drawn but dimmed, and the tap is swallowed, so its
        // position always mirrors the look.
        Box(Modifier.alpha(if (disabled) 0.4f else 1f)) {
            MiniSwitch(on = enabled, onChange = { if (!disabled) toggle() })
        }
    }
}

/** The inline "<Phase> NN%" / error line shown under a stage toggle. */
@Composable
private fun StageStatus(currentStage: String?, ai: VideoAi, stage: String, vararg errStages: String) {
    // While this stage's job runs, it shows progress. Otherwise it shows the latest message only
    // if that message is an error whose id is in errStages; in every other case it shows nothing.
    when {
        currentStage == stage -> {
            val label = if (stage == "match") "Matching colors…" else "Reading the colors…"
            // The progress fraction is shown as a whole percent, e.g. 0.456 shows "46%".
            T("$label ${(ai.progress * 100).roundToInt()}%", 10.5f, W.zinc400)
        }
        else -> ai.message?.takeIf { it.error && errStages.contains(it.id) }?.let { m ->
            T(m.text, 10.5f, W.red300)
        }
    }
}

/** The 0..100 intensity slider, shown only while the stage is applied. */
@Composable
private fun IntensitySlider(value: Float?, onChange: (Float) -> Unit) {
    // Stages that are not applied show no slider at all.
    if (value == null) return
    // Values are rounded both for display and before reporting, so a drag to 42.6 stores 43.
    SliderRow(label = "Intensity", value = value, min = 0f, max = 100f, step = 1f, default = 80f,
        format = { it.roundToInt().toString() }, onChange = { onChange(it.roundToInt().toFloat()) })
}

/** A match reference tile: preview and caption. */
@Composable
private fun RefTile(disabled: Boolean, label: String, selected: Boolean, onClick: () -> Unit, preview: @Composable () -> Unit) {
    // The press handler is switched off together with the dimming, so a disabled tile neither
    // looks active nor responds.
    Column(
        Modifier.width(62.dp).alpha(if (disabled) 0.4f else 1f).press(enabled = !disabled, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        preview()
        T(label, 10f, if (selected) W.amber200 else W.zinc400, maxLines = 1)
    }
}

/** A small decoded frame of a main clip. */
@Composable
private fun ClipThumb(ai: VideoAi, clip: MainClip) {
    // Keyed on id, in-point and freeze point, so trimming the clip's start or moving its freeze
    // point reloads its frame.
    val bmp = remember(clip.id, clip.inMs, clip.freezeAt) { mutableStateOf<Bitmap?>(null) }
    // The effect uses the same keys as the remembered state, so a new key set starts from a null
    // bitmap and loads fresh.
    LaunchedEffect(clip.id, clip.inMs, clip.freezeAt) {
        // If the clip has no file, decoding fails, or extraction throws, the value is null and the
        // tile stays empty.
        bmp.value = withContext(Dispatchers.IO) {
            val video = ai.fileOf(clip) ?: return@withContext null
            // An image asset is decoded directly; a video gives a frame at its freeze point or in-point.
            val isImage = clip.mediaId?.let { ai.ctl.track.media(it)?.kind } == MediaKind.IMAGE
            if (isImage) {
                val still = BitmapFactory.decodeFile(video.path) ?: return@withContext null
                val w = 124
                // Scales to 124 px wide and keeps the aspect ratio, e.g. 4000×3000 becomes 124×93.
                // Height never drops below 1 for very wide pictures.
                val h = (still.height * w.toFloat() / still.width).toInt().coerceAtLeast(1)
                return@withContext Bitmap.createScaledBitmap(still, w, h, true)
            }
            // runCatching turns any exception from setDataSource or frame extraction into null.
            // The finally block releases the retriever on both success and failure.
            runCatching {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(video.path)
                    // The millisecond position is multiplied by 1000 to get the microseconds the
                    // retriever expects, and the freeze point takes priority over the in-point.
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may differ
                    // slightly from the exact time. The frame is scaled to fit within 124×88.
                    mmr.getScaledFrameAtTime(1000L * (clip.freezeAt ?: clip.inMs), MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 124, 88)
                } finally { mmr.release() }
            }.getOrNull()
        }
    }
    // Nothing is drawn until a bitmap arrives. Crop scaling then fills the whole tile.
    bmp.value?.let { Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}
