/*
 * Renders the Layers bottom sheet: one scrolling list of the timeline's layers, plus an "Add
 * overlay" button above it. Rows come from LayerSources.rows(ctl) and from the timeline's
 * overlays, audio clips and adjustment layers. Each row is a LayerRow carrying a kind, id, label,
 * time span, a selected flag and a pick action that opens the matching inspector through
 * track.openFrom with Tool.LAYERS. The list groups rows by kind in a fixed order and sorts each
 * group by start time. The button opens the system document picker, imports the chosen file
 * through MediaLibrary and passes it to track.overlayPicked.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Inspector
import com.rentaro.app.ui.editor.MediaLibrary
import com.rentaro.app.ui.editor.Tool
import com.rentaro.app.ui.editor.inspect.mssd
import com.rentaro.app.ui.editor.touch.LayerFeeds
import kotlinx.coroutines.launch

/** Layers sheet — the unified list of everything over your video (media overlays,
 *  text, elements, sounds, adjustment layers, with your cutout pinned on top), and
 *  the one place to add a picture-in-picture overlay straight from your phone (a
 *  graphic is added from the Captions panel). */
@Composable
fun LayersSheet(ctl: EditorController) {
    // Runs on every composition of the sheet, before any rows are built.
    LayerFeeds.ensure()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val track = ctl.track

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The playhead is read here, before the import coroutine starts. The overlay lands
            // where the playhead was when the picker returned, even if playback moves while the
            // file is imported.
            val at = ctl.positionMs
            // The scope comes from rememberCoroutineScope, so a pending import is cancelled if the
            // sheet leaves composition.
            scope.launch { track.overlayPicked(MediaLibrary.import(context, uri, ctl.project.sourcePath), at) }
        }
    }

    val tl = ctl.project.timeline
    // The list is not remembered and is rebuilt on each recomposition, so rows and selection
    // always reflect the current timeline and inspector.
    val rows = buildList {
        addAll(LayerSources.rows(ctl))
        for (o in tl.overlays) {
            // The label falls back to "Picture in picture" when the overlay reuses the main video
            // or when track.media finds no entry for its mediaId.
            val name = if (o.mediaId == "main") "Picture in picture" else track.media(o.mediaId)?.name ?: "Picture in picture"
            // Overlays use kind "graphic", so they share the "Texts and graphics" group with any
            // graphic rows from LayerSources. A row is selected only while the open inspector is
            // an Overlay with this id.
            add(LayerRow("graphic", o.id, name, o.startMs, o.durationMs,
                selected = (track.inspector as? Inspector.Overlay)?.id == o.id) { track.openFrom(Inspector.Overlay(o.id), o.startMs, Tool.LAYERS) })
        }
        for (a in tl.audio) {
            // An explicit label wins. Otherwise "main" gives "Sound of your video", then the media
            // name, then "Sound". For example, a null label with an unknown mediaId yields
            // "Sound".
            val name = a.label ?: if (a.mediaId == "main") "Sound of your video" else track.media(a.mediaId)?.name ?: "Sound"
            add(LayerRow("audio", a.id, name, a.startMs, a.durationMs,
                selected = (track.inspector as? Inspector.Audio)?.id == a.id) { track.openFrom(Inspector.Audio(a.id), a.startMs, Tool.LAYERS) })
        }
        for (a in tl.adjustments) {
            // Only scope "all" gets the "(everything)" label; any other scope value shows the
            // plain name.
            val name = if (a.scope == "all") "Adjustment layer (everything)" else "Adjustment layer"
            add(LayerRow("effect", a.id, name, a.startMs, a.durationMs,
                selected = (track.inspector as? Inspector.Adjustment)?.id == a.id) { track.openFrom(Inspector.Adjustment(a.id), a.startMs, Tool.LAYERS) })
        }
    }

    Column(
        Modifier.fillMaxSize().background(W.sheet).verticalScroll(rememberScrollState()),
    ) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp)) {
            Row(
                Modifier
                    .fillMaxWidth().defaultMinSize(minHeight = 44.dp)
                    .surface(W.amber500, null, R12)
                    .press(pressedBg = W.amber400, shape = R12) { pick.launch(arrayOf("video/*", "image/*")) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                Lucide("Layers", 16.dp, W.black)
                T("Add overlay", 13f, W.black, Wt.semibold)
            }
            T(
                "A photo or video from your phone, over the video at the playhead. Move and resize it on the picture.",
                11f, W.zinc500, modifier = Modifier.padding(top = 6.dp), leading = 1.375f,
            )
        }

        // The empty hint shows only when no source produced any row, including LayerSources.
        if (rows.isEmpty()) {
            T(
                "Nothing over the video yet. Add an overlay above, or text, elements, music or an adjustment layer from the Captions panel's tabs; each shows up here to change later.",
                12f, W.zinc500,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp), leading = 1.625f,
            )
        } else {
            Column(Modifier.padding(vertical = 4.dp)) {
                // Group like a layer list — cutout, texts & graphics, sounds, adjustments.
                val groups = listOf(
                    "person" to "Person cutout (over the captions behind them)", "graphic" to "Texts and graphics",
                    "audio" to "Sounds", "effect" to "Adjustment layers",
                )
                // The group order sets the on-screen order: person, graphic, audio, effect. A row
                // whose kind is not one of these four is never shown.
                groups.forEach { (kind, label) ->
                    val inGroup = rows.filter { it.kind == kind }.sortedBy { it.startMs }
                    // An empty group is skipped entirely, so no header appears for a kind with no
                    // rows.
                    if (inGroup.isEmpty()) return@forEach
                    Column(Modifier.padding(vertical = 4.dp)) {
                        T(label, 10.5f, W.zinc500, Wt.semibold,
                            Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                            tracking = Track.wider, upper = true)
                        // The else branch covers "effect", the only remaining kind that reaches
                        // this point through the groups list.
                        inGroup.forEach { row ->
                            val dot = when (kind) {
                                "person" -> W.teal300; "graphic" -> W.violet400
                                "audio" -> W.emerald400; else -> W.sky400
                            }
                            // The selected row gets a faint amber tint. Tapping any row calls its
                            // onPick, which opens that layer's inspector.
                            Row(
                                Modifier
                                    .fillMaxWidth().defaultMinSize(minHeight = 48.dp)
                                    .background(if (row.selected) W.amber400.a(0.1f) else Color.Transparent)
                                    .press(pressedBg = W.white(0.06f), shape = RectangleShape, onClick = row.onPick)
                                    .padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                                T(row.label, 13f, W.zinc100, modifier = Modifier.weight(1f), maxLines = 1)
                                // The end time is start plus duration. For example, startMs 5000
                                // and durationMs 2500 pass 5000 and 7500 to mssd.
                                T(
                                    "${mssd(row.startMs)} to ${mssd(row.startMs + row.durationMs)}",
                                    11f, W.zinc400, mono = true, maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
