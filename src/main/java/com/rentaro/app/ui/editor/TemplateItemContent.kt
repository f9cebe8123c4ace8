/*
 * Draws one template cell. It calls loadTemplateThumb keyed on the template's id, which can add a
 * bitmap to the shared thumbs map, and shows that bitmap once present above the template's name.
 * The cell is highlighted when its id equals current, and a tap sends a TemplateStyleUpdate for it
 * to the controller's edit.
 */
package com.rentaro.app.ui.editor

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.C
import com.rentaro.render.captions.TemplateInfo

/** One cell of the templates grid: thumbnail and name; tapping edits the project with this template. */
@Composable
internal fun TemplateItemContent(
    items: List<TemplateInfo>,
    index: Int,
    context: Context,
    current: String,
    ctl: EditorController,
    thumbs: SnapshotStateMap<String, ImageBitmap>,
) {
    // index must lie within items, or this lookup throws.
    val template = items[index]
    // Keyed on template.id, so the load restarts only when this cell shows a different template,
    // not on each recomposition.
    LaunchedEffect(template.id) { loadTemplateThumb(thumbs, template, context) }
    // current is compared with ids, so when it matches no template, no cell is highlighted.
    val active = template.id == current
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(C.bg)
            .border(2.dp, if (active) C.accent else C.line, RoundedCornerShape(10.dp))
            .clickable { ctl.edit(null, TemplateStyleUpdate(template)) },
    ) {
        // The fixed 1.6 ratio and dark fill keep the cell's height steady before any thumbnail
        // arrives.
        Box(Modifier.fillMaxWidth().aspectRatio(1.6f).background(Color(0xFF2A2F3A)), Alignment.Center) {
            // Reading the snapshot map subscribes this composable, so the image appears once an
            // entry for this id is put in.
            thumbs[template.id]?.let {
                Image(
                    bitmap = it, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                )
            }
        }
        // One line with ellipsis keeps long names from growing the cell.
        Text(
            template.name,
            color = if (active) C.accent else C.text,
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
