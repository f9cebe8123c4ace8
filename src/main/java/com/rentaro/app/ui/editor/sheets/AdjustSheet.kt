/*
 * Builds the scrollable panel for putting color looks on the track's adjustment layers. It takes
 * one frame from the first clip, or from the project's source path when there is no clip, and
 * every look tile grades that same frame for its thumbnail. Tapping any tile goes through pick,
 * which either rewrites the look of the selected adjustment layer or adds a new layer already
 * carrying that look. The top button adds a layer with no look passed. The user's own presets from
 * AdjustPresets are listed above the built-in looks.
 */
package com.rentaro.app.ui.editor.sheets

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.inspect.AdjustPresets
import com.rentaro.app.ui.editor.inspect.SAMPLE_GRADIENT
import com.rentaro.app.ui.editor.inspect.Tile
import com.rentaro.app.ui.editor.inspect.mssd
import com.rentaro.app.ui.editor.inspect.rememberFrame
import com.rentaro.app.ui.editor.inspect.rememberGraded
import com.rentaro.core.model.AdjustmentLayer
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.Looks
import com.rentaro.core.model.MediaKind

@Composable
fun AdjustSheet(ctl: EditorController) {
    val ctx = LocalContext.current
    val track = ctl.track
    val layer = track.selectedAdjustment()
    val presetVersion = AdjustPresets.version
    // The preset list is fetched inside a let on AdjustPresets.version, so the call is tied to
    // that value, though the list itself does not use it.
    val mine = presetVersion.let { AdjustPresets.list(ctx) }
    val clip = track.clips.firstOrNull()
    val asset = track.media(clip?.mediaId)
    // Without a media asset for the clip, for example when there is no clip, the frame comes from
    // the project's source path.
    val framePath = asset?.path ?: ctl.project.sourcePath
    // A frozen clip previews at its freeze point, otherwise at its in point. A clip with inMs 1500
    // and no freezeAt gives 1500. With no clip the frame is taken at 0.
    val atMs = if (clip != null) (clip.freezeAt ?: clip.inMs) else 0L
    // Only an asset of kind IMAGE counts as a still, so a missing asset is treated as not still.
    val isStill = asset?.kind == MediaKind.IMAGE
    // A frame of the first clip, shared by every tile so each previews its look on it.
    val frame = rememberFrame(framePath, atMs, isStill)

    Column(
        Modifier.fillMaxSize().background(W.leftPanel)
            .verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Picking a look below fills the selected layer, or adds a new layer with
        // that look when none is selected.
        Row(
            Modifier.fillMaxWidth().height(38.dp).surface(W.amber500, null, R8)
                .press { track.addAdjustment() },
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide("Plus", 16.dp, W.black)
            T("Add adjustment", 12f, W.black, Wt.semibold)
        }

        // With a layer selected, the hint shows its span from startMs to startMs plus durationMs,
        // both formatted by mssd.
        if (layer != null) {
            T(
                "Looks go on the selected adjustment layer (${mssd(layer.startMs)} to " +
                    "${mssd(layer.startMs + layer.durationMs)}). Add adjustment makes another.",
                10.5f, W.amber200.a(0.9f), leading = 1.375f,
            )
        } else {
            T(
                "An adjustment layer goes on the effect track at the playhead and changes every clip " +
                    "under it. Stretch it over as many clips as you like, then set its look in the " +
                    "Inspector. A look below adds one already set.",
                10.5f, W.zinc500, leading = 1.375f,
            )
        }

        // The presets section is left out entirely when the user has none.
        if (mine.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                T("My presets", 10f, W.zinc500, Wt.bold, tracking = Track.widest, upper = true)
                // Presets are laid out three to a row, so seven presets give rows of 3, 3 and 1.
                mine.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { p ->
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // A tile is marked on when the selected layer's look equals this
                                // preset's look by ==. With no layer selected, no tile is marked.
                                LookTile(p.id, p.name, p.look, layer?.look == p.look, frame) {
                                    pick(layer, track, p.look)
                                }
                                // Only your own presets have a delete button.
                                Box(Modifier.padding(6.dp)
                                    .size(20.dp).surface(W.black(0.7f), null, RoundedCornerShape(4.dp))
                                    .press { AdjustPresets.delete(ctx, p.id) },
                                    contentAlignment = Alignment.Center) {
                                    Lucide("Trash2", 12.dp, W.zinc300)
                                }
                            }
                        }
                        // A short last row gets empty weighted boxes so its tiles keep one-third
                        // width. A row of 1 gets 2 fillers.
                        repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            T("Looks", 10f, W.zinc500, Wt.bold, tracking = Track.widest, upper = true)
            // Built-in rows have no filler boxes, so the tiles in a short last row share the full
            // width between them.
            Looks.BUILT_IN.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { p ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            LookTile(p.id, p.name, p.look, layer?.look == p.look, frame) {
                                pick(layer, track, p.look)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The selected layer is patched through a copy that changes only its look and keeps its id, span
 * and other fields. With no layer selected, a new one is added with the look.
 */
private fun pick(layer: com.rentaro.core.model.AdjustmentLayer?, track: TrackEditor, look: LookSettings) {
    if (layer != null) track.patchAdjustment(layer.id) { it.copy(look = look) }
    else track.addAdjustment(look)
}

@Composable
private fun LookTile(key: String, name: String, look: LookSettings, on: Boolean, frame: Bitmap?, onClick: () -> Unit) {
    // Without a graded preview the tile shows the sample gradient.
    val preview = rememberGraded("adj_$key", frame, look)
    Tile(on, name, Modifier.fillMaxWidth(), onClick) {
        // Crop scales the graded frame to cover the tile, cutting off whatever overflows, so the
        // tile never shows letterbox bands.
        if (preview != null) Image(preview, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Box(Modifier.fillMaxSize().background(SAMPLE_GRADIENT))
    }
}
