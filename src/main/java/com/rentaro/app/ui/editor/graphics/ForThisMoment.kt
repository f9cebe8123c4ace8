package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.render.graphics.GraphicsLayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suggestions for the moment under the playhead: a heading, a short hint and a two-column grid
// of tiles, each one filled with the moment's words. Nothing shows without such a moment.
@Composable
internal fun ForThisMoment(controller: EditorController, palette: String) {
    val editor = controller.graphics
    val api = editor.api
    // A moment covers its start but not its end, so at a shared boundary the later moment wins.
    val here = remember(api.moments) { derivedStateOf { api.moments.firstOrNull { controller.positionMs >= it.startMs && controller.positionMs < it.endMs } } }.value ?: return
    // A story moment carries its placed designs in its raw payload
    val story = here.raw["story"] as? TalkDesigner.Placed
    // The story designs covering the current source position, else the story's own placement
    val coveredState = remember(story) { derivedStateOf { if (story != null) api.designer.storyHere(controller.track.srcMs()).ifEmpty { listOf(story) } else emptyList() } }
    val covered by coveredState
    val quick = if (story != null) emptyList() else api.designsOf(here)
    val flashList: List<Pair<String, Map<String, Any?>>> = if (story != null) covered.map { p -> p.templateId to p.params.mapValues { (_, v) -> GraphicsLayer.plain(v) } }
        else quick.map { q -> q.id to (q.values.mapValues { (_, v) -> GraphicsLayer.plain(v) } + if (q.how == "frame") mapOf("transparentBackground" to false) else emptyMap()) }
    // Rule suggestions are worked out off the main thread
    val rule by produceState(emptyList<Pair<String, Map<String, Any>>>(), here) {
        // Runs again whenever the moment changes; until it finishes, only the flash picks show.
        value = emptyList()
        value = withContext(Dispatchers.IO) { suggestRulePicks(editor, api, here) }
    }
    // Rule suggestions only join a non-story moment, and never repeat an id already offered
    val catalogue = rule.filter { r -> story == null && flashList.none { it.first == r.first } }
    // Fewer rule picks go in when quick designs exist; with 3 quick designs, at most 3 + 4 = 7
    // tiles.
    val picks = flashList + catalogue.take(if (quick.isNotEmpty()) 4 else 8)
    // The spinner shows only while a non-story moment has no quick designs yet.
    val designing = story == null && quick.isEmpty() && api.designer.designStatus == "loading"
    // Without tiles or a spinner the whole section, heading included, is left out.
    if (picks.isEmpty() && !designing) return
    Column(Modifier.padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            T("For this moment: ", 10.5f, W.zinc400, maxLines = 1)
            T((KIND_WORD[here.kind] ?: "") + " · " + here.label, 10.5f, W.zinc200, maxLines = 1)
        }
        T(
            if (quick.isNotEmpty()) "Designed from what you say here, every word filled in. Full screen ones cut away from you for a moment. Pick one to put it on the video."
            else "Each one comes filled with these words. Pick one to put it on the video.",
            10f, W.zinc500, modifier = Modifier.padding(top = 2.dp, bottom = 6.dp))
        if (designing) Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Spinner(12.dp, W.zinc400)
            T("Designing graphics for this moment…", 10f, W.zinc400, modifier = Modifier.padding(start = 6.dp))
        }
        // Two tiles per row; an odd last tile gets an empty half beside it
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Quick designs imply a non-story moment, so quick.size + 4 keeps every quick design
            // and the up to 4 rule picks. Otherwise the grid caps at 8 tiles, which also limits
            // how many covering story designs show.
            picks.take(if (quick.isNotEmpty()) quick.size + 4 else 8).chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { (id, values) ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            val design = quick.firstOrNull { it.id == id }
                            val label = design?.let { if (it.how == "frame") "Full screen" else "Designed" }
                            // A full screen design previews at the project's output shape
                            val aspect = if (design?.how == "frame" && controller.outHeight > 0) controller.outWidth.toFloat() / controller.outHeight else null
                            LibraryTile(controller, id, palette, true, label ?: "", values, aspect) {
                                // A tile matching a quick design adds that design; rule and story
                                // tiles are placed with the covering story designs.
                                placeOrAddFromLibrary(editor, design, here, id, values, coveredState, api, controller)
                            }
                        }
                    }
                    if (pair.size == 1) Box(Modifier.weight(1f))
                }
            }
        }
    }
}
