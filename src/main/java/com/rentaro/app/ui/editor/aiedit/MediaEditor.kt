/*
 * Edits a single photo entry, held as a JSONObject inside a mutable photo list: its framing point
 * and zoom, its clip trim, its role, its pin to a spoken line, and its place in the list. Most
 * edits go through mediaEditorUpdate. It finds the entry by id, replaces it with an edited copy
 * and calls savePhotos. Reordering and removal change the list in place and then save.
 * framingDragTap turns pointer positions into 0..1 fractions of the preview box and hands them to
 * a callback that writes a new frame. pinTo loads the list with photosOf and makes sure each word
 * id holds at most one photo.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.SelectRow
import com.rentaro.app.ui.editor.style.SliderRow
import org.json.JSONObject

@Composable
internal fun MediaEditor(controller: EditorController, media: JSONObject, list: MutableList<JSONObject>, onGone: () -> Unit) {
        val words = controller.project.transcript?.words.orEmpty().filter { !it.hidden }

                Column(Modifier.fillMaxWidth().surface(W.white(0.05f), null, R8).padding(10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {

                    Row(verticalAlignment = Alignment.Top) {
                        T("Framing", 11f, W.white(.8f), Wt.Semibold)
                        T(" tap or drag the point to keep in view", 11f, W.white(.45f))
                    }

                    // A missing frame object, or a missing key inside it, falls back to the centre
                    // point (0.5, 0.5) and a zoom of 1.0.
                    val frame = media.optJSONObject("frame")
                    val fx = frame?.optDouble("x", 0.5) ?: 0.5
                    val fy = frame?.optDouble("y", 0.5) ?: 0.5
                    val zoom = frame?.optDouble("zoom", 1.0) ?: 1.0
                    // Preview ratio from the source dimensions, clamped; a zero height is floored to 1.
                    val ratio = (media.optInt("w", 4).toFloat() / media.optInt("h", 5).coerceAtLeast(1)).coerceIn(0.3f, 3f)

                    // The pointer handler is keyed on Unit, so it reads the latest callback through
                    // rememberUpdatedState.
                    val framingChange = remember(zoom, media, list, controller) {
                        { x: Float, y: Float ->
                            val px = x.coerceIn(0f, 1f); val py = y.coerceIn(0f, 1f)
                            // The point is clamped again here, so callers may pass values outside
                            // 0..1.
                            AiEditDev.log(String.format("framing point x=%.3f y=%.3f zoom=%.2f photo=%s", px, py, zoom, media.optString("id")))
                            // The whole frame object is replaced rather than merged, so any other
                            // keys under frame are dropped. The zoom written is the one captured
                            // when this lambda was remembered, and the remember is keyed on zoom
                            // so the value stays current.
                            mediaEditorUpdate(list, controller, media) {
                                put("frame", JSONObject().put("x", px.toDouble()).put("y", py.toDouble()).put("zoom", zoom))
                            }
                        }
                    }
                    val onFramingChange by rememberUpdatedState(framingChange)

                    // Tap or drag to aim. The dot marks the point that stays in view. A card preview
                    // sits beside it.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Bring the framing box into view when AiEditDev asks for it.
                        val framingRequester = remember {
                            BringIntoViewRequester()
                        }
                        // Keyed on AiEditDev.show, so the effect runs again when that value
                        // changes. Setting it back to null after scrolling stops a later
                        // recomposition from firing the same request a second time.
                        LaunchedEffect(AiEditDev.show) {
                            if (AiEditDev.show == "framing") {
                                framingRequester.bringIntoView(); AiEditDev.show = null
                            }
                        }

                        // Preview height follows the photo's ratio, capped at 180dp.
                        BoxWithConstraints(Modifier.weight(1f)) {
                            // For example, with 300dp of width and a ratio of 0.8, 375dp is capped
                            // to 180dp, which gives a 144dp-wide box. With a ratio of 3 the box is
                            // 100dp high and the full 300dp wide.
                            val boxHeight = (maxWidth / ratio).coerceAtMost(180.dp)
                            Box(Modifier.width(boxHeight * ratio).height(boxHeight).bringIntoViewRequester(framingRequester)
                                .then(AiEditDev.place(Modifier, "framing box"))
                                .clip(R6).background(W.black.a(0.4f))
                                .pointerInput(Unit) { framingDragTap { x, y -> onFramingChange(x, y) } }) {
                                DataImage(media.optString("src"), Modifier.matchParentSize(), ContentScale.Fit)
                                BoxWithConstraints(Modifier.matchParentSize()) {
                                    // The 16dp dot is pulled back by half its size so it is
                                    // centred on the point. In a 200dp-wide box, fx=0.5 gives a
                                    // start padding of 92dp, so the dot spans 92..108. Near the
                                    // top or left edge the padding is floored at 0, so the dot
                                    // sits against that edge.
                                    Box(Modifier.padding(
                                        start = (maxWidth * fx.toFloat() - 8.dp).coerceAtLeast(0.dp),
                                        top = (maxHeight * fy.toFloat() - 8.dp).coerceAtLeast(0.dp),
                                    ).size(16.dp).border(2.dp, W.white, CircleShape))
                                }
                            }
                        }
                        Column(Modifier.width(72.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Card-shaped (4:5) preview of how the framing crops.
                            Box(Modifier.fillMaxWidth().aspectRatio(0.8f)
                                .clip(R6).border(1.dp, W.white(0.3f), R6)
                            ) {
                                // Zoom applied live, grown around the framing point.
                                DataImage(media.optString("src"), Modifier.matchParentSize().graphicsLayer {
                                    // Scaling happens only above 1x, and it grows around the
                                    // framing point so that point stays fixed. BiasAlignment maps
                                    // 0..1 to -1..1, so fx=0.25 aligns the crop at -0.5.
                                    if (zoom > 1.0) { scaleX = zoom.toFloat(); scaleY = zoom.toFloat(); transformOrigin = TransformOrigin(fx.toFloat(), fy.toFloat()) }
                                }, ContentScale.Crop, BiasAlignment((fx.toFloat() * 2) - 1, (fy.toFloat() * 2) - 1))
                            }
                            T("as a card", 10.5f, W.zinc500, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
                        }
                    }

                    // Zoom belongs with the framing; reset puts it back to 1x.
                    SliderRow("Zoom", zoom.toFloat(), 1f, 3f, 0.05f, 1f, { String.format("%.2fx", it) },
                        onReset = { mediaEditorUpdate(list, controller, media) { put("frame", JSONObject().put("x", fx).put("y", fy).put("zoom", 1.0)) } }) {
                        // The slider runs from 1x to 3x in 0.05 steps. Each change rewrites the
                        // frame with the current point and the new zoom.
                        mediaEditorUpdate(list, controller, media) { put("frame", JSONObject().put("x", fx).put("y", fy).put("zoom", it.toDouble())) }
                    }
                    // Only entries that already have a clip object get trim controls.
                    // getJSONObject acts on the copy made in mediaEditorUpdate, which carries that
                    // clip object over from the original.
                    media.optJSONObject("clip")?.let { clip ->
                        com.rentaro.app.ui.editor.aiedit.ClipTrim(media, clip) { s, e ->
                            mediaEditorUpdate(list, controller, media) { getJSONObject("clip").put("inPoint", s).put("outPoint", e) }
                        }
                    }

                    // Role: what the photo shows. The select only writes it.
                    val roles = listOf<String?>(null, "work", "screen", "logo")
                    // roles and roleLabels are matched by index, so the two lists must keep the
                    // same order and length.
                    val roleLabels = listOf(
                        "The place, the product or the work being done",
                        "One of my finished videos",
                        "A screenshot of my page or listing",
                        "My logo",
                    )
                    // An empty or missing role maps to null. Both null and an unknown role string
                    // give index 0 after the clamp, so the first label is shown. Picking that
                    // label removes the key.
                    val currentRole = media.optString("role").ifEmpty { null }
                    SelectRow("What is it?", roleLabels, roles.indexOf(currentRole).coerceAtLeast(0)) { i ->
                        mediaEditorUpdate(list, controller, media) {
                            if (roles[i] == null) remove("role") else put("role", roles[i])
                        }
                    }

                    // Pin to a spoken line so the photo shows when it is said.
                    val rows = controller.aiEdit.info?.optJSONArray("rows")?.let { arr ->
                        List(arr.length()) { arr.getJSONObject(it) }
                    }.orEmpty()
                    // Option 0 is the director choice, and row k appears as option k+1. The time
                    // reads minutes:seconds, padded to four characters. A start of 75.3 shows as
                    // "1:15.3", and 5.2 shows as "0:05.2".
                    val options = listOf("Let the director choose") + rows.map { r ->
                        val s = r.optDouble("start")
                        // Start time plus the first words, so a row is recognisable in the list.
                        String.format("%d:%04.1f", (s / 60).toInt(), s % 60) +
                            "  " + r.optString("words").take(60)
                    }
                    // This is -1 when no row's firstId matches the stored pin, so pinned + 1
                    // selects option 0.
                    val pinned = rows.indexOfFirst { it.optString("firstId") == media.optString("pin") }
                    SelectRow("Show it when I say", options, pinned + 1) { i ->
                        pinOption(controller, media, rows, list, i)
                    }
                    // Jump the player to the pinned line.
                    if (pinned >= 0) {
                        // Seconds are turned into milliseconds and passed through
                        // controller.track.outMs. When that returns null, the seek goes to the
                        // current position, so the player does not move.
                        val s = rows[pinned].optDouble("start")
                                T("Go to " + String.format(
                                    "%d:%04.1f", (s / 60).toInt(), s % 60), 11f, W.white(.6f),
                                    modifier = Modifier.press { controller.seek(controller.track.outMs((s * 1000).toLong()) ?: controller.positionMs) }
                                        .drawBehind {
                                            // The underline is drawn one pixel above the bottom so
                                            // it stays inside the text's bounds.
                                            val y = size.height - 1f
                                            drawLine(W.white(.6f), Offset(0f, y), Offset(size.width, y), 1f)
                                        })
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // pos is looked up by id on each composition, so the buttons act on
                        // wherever the photo sits in the list right now.
                        val pos = list.indexOfFirst { it.optString("id") == media.optString("id") }
                        // Reorder or remove this photo.
                        Box(Modifier.press(pos > 0) {
                            // Removing at pos and inserting at pos - 1 swaps the photo with the
                            // one above it. From pos 2 it moves to 1. The button is enabled only
                            // when pos > 0.
                            list.add(pos - 1, list.removeAt(pos)); savePhotos(controller, list) }) {
                            Lucide("ArrowUp", 16.dp, W.zinc300)
                        }
                        // This mirrors the up button. It is enabled only while the photo is not
                        // the last entry, so pos + 1 stays inside the list.
                        Box(Modifier.press(pos < list.size - 1) {
                            list.add(pos + 1, list.removeAt(pos)); savePhotos(controller, list) }) {
                            Lucide("ArrowDown", 16.dp, W.zinc300)
                        }
                        Box(Modifier.weight(1f))
                        // The list is saved before onGone runs, so the caller can close this
                        // editor knowing the removal has already been stored.
                        Row(Modifier.press { list.removeAt(pos); savePhotos(controller, list); onGone() },
                            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Lucide("Trash2", 14.dp, W.red300)
                            T("Remove", 11f, W.red300)
                        }
                    }
                }
            }

/** Reports the touched point, normalised against the box size, on a tap and while dragging. */
private suspend fun PointerInputScope.framingDragTap(
    onMove: (Float, Float) -> Unit,
) {
    // For example, a touch at x=50 in a 200px-wide box reports 0.25. Positions dragged outside the
    // box are clamped to 0 or 1.
    fun report(p: Offset) =
        onMove((p.x / size.width).coerceIn(0f, 1f), (p.y / size.height).coerceIn(0f, 1f))
    // Each gesture reports its first down at once, so a plain tap moves the point. It then follows
    // only that pointer's id until it lifts.
    awaitEachGesture {
        val down = awaitFirstDown()
        report(down.position)
        drag(down.id) { change ->
            change.consume()
            report(change.position)
        }
    }
}

/** Edit one photo in the list and save. Keeps every other photo exactly as it is. */
private fun mediaEditorUpdate(list: MutableList<JSONObject>, controller: EditorController, media: JSONObject, edit: JSONObject.() -> Unit) {
        // The entry is found by id rather than by object identity, so this still works after an
        // earlier edit has swapped in a copy. If the photo is no longer in the list, nothing is
        // changed or saved.
        val index = list.indexOfFirst { it.optString("id") == media.optString("id") }
                if (index < 0) return
                // The entry is parsed again from its string form, and the edit is applied to that
                // new object. The object passed in as media, which may still be on screen, is not
                // changed.
                list[index] = JSONObject(list[index].toString()).apply(edit)
                savePhotos(controller, list)
            }

// Option 0 clears the pin; any other option pins to that row's first word id.
private fun pinOption(controller: EditorController, media: JSONObject, rows: List<JSONObject>,
                      list: MutableList<JSONObject>, i: Int) {
        // Other options are offset by one because of the director option, so option i pins to
        // rows[i - 1]. pinTo works on its own list from photosOf, not on the list passed here.
        if (i == 0) mediaEditorUpdate(list, controller, media) { remove("pin") }
                else pinTo(controller, media.optString("id"), rows[i - 1].optString("firstId"))
            }

/**
 * Pin a photo to the word a line starts with, so it shows when that line is said.
 *
 * Any other photo pinned to the same word loses its pin: a word holds exactly one photo.
 */
internal fun pinTo(ctl: EditorController, mediaId: String, wordId: String) {
    val list = photosOf(ctl)
    for ((i, o) in list.withIndex()) {
        // Every entry is copied, including unchanged ones, so no object from the loaded list is
        // edited in place.
        val copy = JSONObject(o.toString())
        if (copy.optString("id") == mediaId) {
            copy.put("pin", wordId)
        } else if (copy.optString("pin") == wordId) {
            copy.remove("pin")
        }
        list[i] = copy
    }
    // The save happens once, after every entry has been replaced.
    savePhotos(ctl, list)
}
