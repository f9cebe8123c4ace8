/*
 * Provides pieces of the editor's graphics library UI: a handler that decides how a library
 * template enters the editor, a spinning loader glyph, and a tile card. placeOrAddFromLibrary
 * tries three paths in order: an instance of the template that is already placed, a design passed
 * in for it, or a fresh add with its fields converted to JSON. LibraryTile reads
 * controller.graphics for the template's metadata and busy flag, and hands the thumbnail drawing
 * to LibraryTileContent.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

// ──────────────────────────────── Single template card + small add ─────────────────────────────

internal fun placeOrAddFromLibrary(
    editor: GraphicsEditor,
    design: TalkDesigner.Design?,
    moment: GraphicsApi.Moment,
    templateId: String,
    fields: Map<String, Any?>,
    placedState: State<List<TalkDesigner.Placed>>,
    api: GraphicsApi,
    controller: EditorController,
) {
    // Only the first placed entry with a matching templateId is used, so a template placed twice
    // always resolves to its earliest instance in the list.
    val existing = placedState.value.firstOrNull { it.templateId == templateId }
    if (existing != null) {
        // pickInstanceFor runs in the editor's coroutine scope, so this function returns before
        // that work finishes.
        editor.scope.launch { pickInstanceFor(api, existing, controller, editor) }
    } else if (design != null) {
        // Template already has a design -> add that design directly.
        editor.addDesign(design, moment)
    } else {
        // The conversion handles null values too: for example 3 stays the number 3 and true stays
        // a boolean, but null becomes the string "null", because Kotlin's toString on a null Any?
        // yields that text.
        val jsonFields = fields.mapValues { (_, v) ->
            when (v) {
                // Numbers and booleans stay typed primitives; everything else becomes a string.
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        }
        // The new graphic is added at the given moment rather than at any default position.
        editor.addFromLibrary(templateId, jsonFields, here = moment)
    }
}

// Spinner: continuously rotates the Lucide "Loader2" glyph.
@Composable
fun Spinner(size: Dp, color: Color) {
    val t = rememberInfiniteTransition("spin")
    // The angle runs linearly from 0 to 360 over 1000 ms and then restarts, so the glyph turns at
    // a steady one revolution per second.
    val angle by t.animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart), label = "a")
    Box(Modifier.size(size).rotate(angle)) {
        Lucide("Loader2", size, color)
    }
}

// Library tile: thumbnail (168dp tall or 112dp) above the template name.
@Composable
internal fun LibraryTile(controller: EditorController, id: String, palette: String, tall: Boolean, badge: String, extra: Map<String, Any?>, frame: Float? = null, onAdd: () -> Unit) {
    val g = controller.graphics
    val meta = g.library.meta(id)
    // The tile's height comes from this value: a tall tile gets a 168dp thumbnail, a short one
    // 112dp, and the name row below adds its own height to either.
    val h = if (tall) 168 else 112 // Dp height
    val density = LocalDensity.current
    // While g.busy is true the whole tile is drawn at half opacity, and press receives !g.busy
    // together with the onAdd callback.
    Column(
        modifier = Modifier.alpha(if (g.busy) 0.5f else 1f)
            .fillMaxWidth().clip(R8)
            .background(W.Zinc900).border(1.dp, W.white(0.06f), R8)
            .press(!g.busy, 1f) { onAdd() },
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(h.dp).background(TILE_BG)) {
            LibraryTileContent(density, id, palette, extra, frame, g, badge, meta, h)
        }
        // Template name, zinc-300, single line.
        T(
            text = meta.name,
            size = 10.5f,
            color = W.Zinc300,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            leading = 1.25f,
            maxLines = 1,
        )
    }
}
