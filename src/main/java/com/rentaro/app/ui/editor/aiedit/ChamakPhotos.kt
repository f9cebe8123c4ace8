/*
 * Shows the editor's media items as a grid of square thumbnails, four to a row. Each tile is
 * cropped around its stored focus point and marked with its clip length, a pin dot and a role
 * badge. The tapped tile's id is kept in local state, and the matching item is passed to
 * MediaEditor below the grid. A request through AiEditDev can set the same selection from outside.
 * The add buttons appear only while the list is shorter than MEDIA_MAX.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import org.json.JSONObject

@Composable
internal fun ChamakPhotos(controller: EditorController) {
    // The list is read from the controller on every recomposition, so the count, tiles and add
    // buttons follow its current contents.
    val photos = photosOf(controller)
    // Holds the selected item's id, or null when none is selected; it is matched against each
    // item's "id" string, so an item that leaves the list simply matches nothing and its editor
    // disappears.
    val cur = remember { mutableStateOf<String?>(null) }
    // Open the media item that AiEditDev asks to select, then clear the request.
    val req = AiEditDev.select
    // Keyed on the request value, so the effect reruns whenever a different id is requested;
    // clearing select afterwards keeps the same request from reopening the item, while
    // lastSelected keeps a record of it.
    androidx.compose.runtime.LaunchedEffect(req) {
        AiEditDev.select?.let { cur.value = it; AiEditDev.lastSelected = it; AiEditDev.select = null }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T("The pictures and b-roll the edit shows: tap one to frame it, trim a clip or choose when it shows. " +
                   "${photos.size}/12", 11f, W.white(0.5f), leading = 1.375f)
        if (photos.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp), maxItemsInEachRow = 4) {
                photos.forEach { ph ->
                    val pid = ph.optString("id")
                    // A tap toggles: tapping the selected tile clears the selection, tapping any
                    // other tile selects it, and only the selected tile gets the amber border.
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f).clip(r6)
                            .border(2.dp, if (cur.value == pid) W.amber300 else W.white(0f), r6)
                            .press { cur.value = if (cur.value == pid) null else pid }) {
                        val f = ph.optJSONObject("frame")
                        // Frame x and y run from 0 to 1 and map to alignment bias -1 to 1 by
                        // v*2-1, so x 0.25 gives -0.5; a missing coordinate defaults to 0.5 and a
                        // missing frame centres the crop.
                        DataImage(ph.optString("src"), Modifier.fillMaxWidth().aspectRatio(1f),
                            ContentScale.Crop, if (f != null) BiasAlignment(
                                (f.optDouble("x", 0.5).toFloat() * 2f) - 1f,
                                (f.optDouble("y", 0.5).toFloat() * 2f) - 1f) else Alignment.Center)
                        val clip = ph.optJSONObject("clip")
                        if (clip != null) Row(modifier = Modifier.align(Alignment.BottomStart).padding(2.dp)
                                .surface(a(W.black, 0.7f), null, RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                            Lucide("Film", 10.dp, W.white)
                            // The shown length is the out point minus the in point, using the
                            // duration when there is no out point and 0 when there is no in point;
                            // outPoint 5.0 with inPoint 1.5 prints "3.5s".
                            T(String.format(java.util.Locale.US, "%.1fs",
                                (if (clip.has("outPoint")) clip.getDouble("outPoint") else clip.optDouble("duration"))
                                        - clip.optDouble("inPoint", 0.0)), 9f, W.white)
                        }
                        // The dot appears whenever a "pin" key exists, whatever its value.
                        if (ph.has("pin")) Box(Modifier.align(Alignment.TopEnd).padding(3.dp).size(8.dp)
                                .clip(CircleShape).background(W.amber300))
                        // The role badge: what this item is for.
                        val role = ph.optString("role").let {
                            // Only these three roles get a badge; any other or missing role shows
                            // none.
                            if (it == "work") "my video" else if (it == "screen") "screen" else if (it == "logo") "logo" else null }
                        if (role != null) T(role, 8.5f, W.white,
                            weight = Wt.semibold, modifier = Modifier.align(Alignment.TopStart).padding(3.dp))
                    }
                }
                // Hold the row at 4 equal tiles, so one photo is not a giant cell
                repeat((4 - photos.size % 4) % 4) { Box(Modifier.weight(1f)) }
            }
        }
        // One limit check controls both buttons, so photos and clips share the same cap.
        if (photos.size < MEDIA_MAX) Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
            AddMediaButton(controller, "Add photos", clips = false)
            AddMediaButton(controller, "Add clips", clips = true)
        }
        // Editor for the selected media item
        photos.firstOrNull { it.optString("id") == cur.value }?.let { ph ->
            MediaEditor(controller = controller, media = ph, list = photos, onGone = { cur.value = null })
        }
    }
}
