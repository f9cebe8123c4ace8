package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.model.StylePreset

@Composable
internal fun PresetsView(
    controller: EditorController,
    bind: StyleBind,
    list: List<StylePreset>,
    onChange: (List<StylePreset>) -> Unit
) {
    // An empty list shows a hint on how to save a preset instead of cards.
    if (list.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            T("No presets yet", 12f, W.zinc500, Wt.medium)
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                T("Style your captions, then hit ", 10.5f, W.zinc600, leading = 1.625f)
                T("Save Preset", 10.5f, W.zinc400, Wt.semibold, leading = 1.625f)
                T(" to reuse the look on any project.", 10.5f, W.zinc600, leading = 1.625f)
            }
        }
    } else {
        // One card per preset, each with a live mini-preview of the rendered caption
        // and the template the preset uses.
        list.forEach { p ->
            // Card with a faint rim.
            Column(modifier = Modifier
                .fillMaxWidth()
                .clip(R12)
                .border(1.dp, W.white(0.07f), R12)
            ) {
                // Only this upper part selects the preset, so a tap on the delete row below never
                // also selects it. A scale of 1 gives the press no shrink.
                Column(modifier = Modifier.press(pressScale = 1f) { applyPreset(bind, p.style) }) {
                    // Name + template name pinned to the TOP of the card.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(W.black(0.25f))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) with a single line lets a long preset name be cut, so the
                        // template name keeps its space.
                        T(p.name, 11f, W.zinc200, Wt.semibold, modifier = Modifier.weight(1f), maxLines = 1)
                        T(TemplateCatalogue.name(p.style.templateId), 9f, W.zinc600)
                    }
                    // Mini-preview — the real captions, live-rendered.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(64.dp)
                            .then(PresetPreviews.background(p.style.templateId)),
                        contentAlignment = Alignment.Center
                    ) {
                        val ctx = LocalContext.current
                        // The preview starts from the cache so an already rendered preset shows at
                        // once, and renders only on a cache miss. The producer restarts only when
                        // p.id changes.
                        val png by produceState(initialValue = PresetPreviews.cached(p), p.id) {
                            if (value == null) value = PresetPreviews.render(ctx, p)
                        }
                        val bmp = png
                        // Until the render finishes, or if it yields nothing, only the template
                        // background and the accent dot are drawn.
                        if (bmp != null) {
                            // remember(bmp) converts each bitmap once instead of on every
                            // recomposition.
                            Image(
                                bitmap = remember(bmp) { bmp.asImageBitmap() }, contentDescription = null,
                                modifier = Modifier.fillMaxWidth(0.94f).height(56.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        // Accent swatch dot.
                        Box(modifier = Modifier
                            .align(Alignment.BottomEnd).padding(6.dp)
                            .size(12.dp).clip(CircleShape)
                            .background(p.style.accentColor?.let { Color(it) } ?: Color(0xFF06B6D4))
                            .border(1.dp, W.white(0.3f), CircleShape)
                        )
                    }
                }
                // Delete control pinned to the BOTTOM of the card.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(W.black(0.18f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // deletePreset gets the whole current list and the preset; the new list
                    // reaches the caller only through onChange.
                    Box(modifier = Modifier.press { deletePreset(onChange, list, p) }
                        .padding(4.dp)
                    ) {
                        Lucide(name = "Trash2", size = 12.dp, color = W.zinc600)
                    }
                }
            }
        }
    }
}

/** Drops [p] (every preset with its id) and hands the list left to [onChange]. */
private fun deletePreset(onChange: (List<StylePreset>) -> Unit, list: List<StylePreset>, p: StylePreset) =
    onChange(list.filter { it.id != p.id })

/**
 * The presets' mini previews: a sample caption drawn in the preset's style by the caption
 * renderer, cut to the band around it and kept by preset id.
 */
internal object PresetPreviews {
    private val cache = android.util.LruCache<String, android.graphics.Bitmap>(24)
    private val SAMPLE = listOf("Your", "captions", "look", "like", "this")

    fun cached(p: StylePreset): android.graphics.Bitmap? = cache.get(p.id)

    /** Renders off the main thread; null when the look can't be drawn. */
    suspend fun render(ctx: android.content.Context, p: StylePreset): android.graphics.Bitmap? =
        draw(ctx, p.id, p.style, band = true)

    fun cachedKey(key: String): android.graphics.Bitmap? = cache.get(key)

    /**
     * Draws the sample caption in [style] on a 1080×1920 frame once every word has come in, and
     * keeps it under [key]: the band around the caption, or with [band] false the whole frame at a
     * third of its size.
     */
    suspend fun draw(ctx: android.content.Context, key: String, style: com.rentaro.core.model.CaptionStyle, band: Boolean): android.graphics.Bitmap? =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            runCatching {
                val words = SAMPLE.mapIndexed { i, w -> com.rentaro.core.model.TWord("pv$i", w, i * 300L, i * 300L + 280L) }
                val layer = com.rentaro.render.captions.CaptionTemplates.layer(
                    ctx, listOf(com.rentaro.core.model.ResolvedLine(0, words)), style.copy(yPercent = 50f), 1080, 1920)
                val full = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)
                // The time is in µs: 1.6 s, after the last sample word starts.
                layer.draw(android.graphics.Canvas(full), 1_600_000L)
                val out = if (band) android.graphics.Bitmap.createBitmap(full, 0, 960 - 240, 1080, 480)
                else android.graphics.Bitmap.createScaledBitmap(full, 360, 640, true)
                full.recycle()
                out
            }.getOrNull()?.also { cache.put(key, it) }
        }

    /** The card's backdrop behind the preview. */
    fun background(templateId: String): Modifier =
        Modifier.background(androidx.compose.ui.graphics.Brush.verticalGradient(listOf(Color(0xFF3A3226), Color(0xFF141418))))
}

/** Stills of the templates that have no sample video: the sample caption drawn in the template. */
internal object Posters {
    fun cached(id: String): android.graphics.Bitmap? = PresetPreviews.cachedKey("tpl:$id")

    suspend fun load(ctx: android.content.Context, id: String): android.graphics.Bitmap? =
        PresetPreviews.draw(ctx, "tpl:$id", com.rentaro.core.model.CaptionStyle(templateId = id), band = false)
}
