/*
 * Draws each lane of a time-based strip onto one DrawScope, top to bottom: the ruler and markers,
 * then caption blocks, sound pills, packed layer stripes, and the main track with thumbnails, a
 * waveform, chips, keyframe ticks and an add badge. Every horizontal position comes from the same
 * scrollMs, originX and pxPerMs, and every size is multiplied by scale, so the lanes stay aligned
 * at any zoom. The function keeps no state of its own. Live drags are read from trimState and
 * trimShiftState, rulerState and kfState are only read, and decoded thumbnails go into the
 * caller's thumbCache. The passes bitmask lets the caller paint the static lanes and the animated
 * overlay in separate calls with the same arguments.
 */
package com.rentaro.app.ui.editor.shell

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.aitools.drawMarkers
import com.rentaro.app.ui.editor.touch.drawLucide
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.TWord
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Paints the timeline canvas. Bit 1 of [passes] draws the base layer (ruler, caption blocks,
// sound lane, layer lanes, main track); bit 2 marks the overlay pass (busy spinners, also
// handed to the clip chips).
internal fun paintTimelineStrip(
    scope: DrawScope,
    pxPerMs: Float,
    scale: Float,
    textMeasurer: TextMeasurer,
    controller: EditorController,
    blocks: List<StripBlock?>,
    spinnerAngle: State<Float>?,
    showSounds: Boolean,
    sounds: List<LaneSound>,
    trackEditor: TrackEditor,
    packedRef: LayerRows.Packed,
    layersTop: Int,
    layerRows: List<LayerRows.Layer>,
    pickedLayers: Set<String>,
    selectedLayer: LayerRows.Layer?,
    clipTop: Int,
    clipExtra: Int,
    mainEndMs: Long,
    thumbStrip: ThumbStrip?,
    clips: List<MainClip>,
    spans: Map<String, MainTrack.Span>,
    selectedClip: MainClip?,
    rulerState: MutableFloatState,
    playheadMs: Long,
    words: List<TWord>,
    trimState: MutableState<Triple<String, Long, Long>?>,
    layerLabels: Map<String, String>,
    trimShiftState: MutableState<Pair<String, Double>?>,
    editSegs: List<EditSeg>,
    wfRef: FloatArray?,
    thumbCache: HashMap<String, ImageBitmap?>,
    kfState: MutableState<Long?>,
    scrollMs: Long,
    originX: Float,
    passes: Int,
) {
    val vx = originX
    val end = mainEndMs
    // visible time window, padded by a second on each side
    val viewStart = scrollMs - (vx / pxPerMs).toLong() - 1_000
    // Both ends of the window are in ms. With scrollMs 10000, originX 100, pxPerMs 0.1 and a 1100
    // px canvas, viewStart is 10000 - 1000 - 1000 = 8000 and viewEnd is 10000 + 10000 + 1000 =
    // 21000. Caption blocks outside the window are skipped before any text is measured.
    val viewEnd = scrollMs + ((scope.size.width - vx) / pxPerMs).toLong() + 1_000
    // A passes value of 3 paints both layers in one call, and 1 or 2 lets the caller split them.
    // Chip painting is the one step not gated here: it runs on every call and is handed the
    // overlay flag.
    val base = (passes and 1) != 0
    val overlay = (passes and 2) != 0
    if (base) {
        scope.drawRect(W.white(0.05f), Offset.Zero, Size(scope.size.width, 1f))
        scope.drawRuler(rulerState.floatValue, scrollMs, vx, pxPerMs, scale, textMeasurer, viewStart, viewEnd)
        drawMarkers(scope, controller.project.tools.markers, scrollMs, vx, pxPerMs, scale, viewStart, viewEnd)
    }
    // caption row
    val TOP = 20f * scale
    val BLOCK_H = 40f * scale
    val blocks0 = blocks
    // The placeholder appears only when every entry is null, which includes an empty list. One
    // real block, even an off-screen one, hides it.
    if (base && blocks0.all { it == null }) {
        val ph = textMeasurer.measure(
            "Captions will appear here",
            TextStyle(color = W.zinc500, fontSize = 10.sp, fontFamily = Fonts.geist),
        )
        scope.drawText(ph, topLeft = Offset(vx + 8f * scale, TOP + BLOCK_H / 2f - ph.size.height / 2))
    }
    // Null slots are skipped but still advance i, so the index passed to isSelected and compared
    // with selectedBlock matches the position in blocks.
    if (base) blocks0.forEachIndexed { i, bl ->
        if (bl == null || bl.e < viewStart || bl.s > viewEnd) return@forEachIndexed
        val x = xAt(vx, scrollMs, pxPerMs, bl.s)
        // Width has a floor so that a very short block stays visible. The floor is 12 * scale in
        // word mode and 14 * scale otherwise, so a 50 ms block at pxPerMs 0.1 would be 5 px but is
        // drawn 14 px wide at scale 1.
        val w = max(xAt(vx, scrollMs, pxPerMs, bl.e) - x, (if (controller.laneMode == LaneMode.WORDS) 12f else 14f) * scale)
        val sel = isSelected(controller, words, i)
        // Both ends are inclusive, so two adjacent blocks that share a boundary are both lit when
        // the playhead sits exactly on it.
        val isNow = playheadMs in bl.s..bl.e
        // a multi-line selection gets the lighter amber
        val tint = if (sel) {
            // A selection that is not Lines falls back to size 1 and gets amber400. Lines with two
            // or more indices gets amber300.
            if (((controller.selection as? Selection.Lines)?.indices?.size ?: 1) > 1) W.amber300 else W.amber400
        } else if (isNow) W.captionBlockNow else W.captionBlock
        val box = CornerRadius(8f * scale)
        // The halo is two rounded rects: the light ring first, then a strip-coloured rect 1 *
        // scale larger than the block, which leaves a dark gap between the ring and the block.
        if (sel) {
            scope.drawRoundRect(
                W.amber200, topLeft = Offset(x - 3f * scale, TOP - 3f * scale),
                size = Size(w + 6f * scale, BLOCK_H + 6f * scale), cornerRadius = CornerRadius(11f * scale),
            ); scope.drawRoundRect(
                W.strip, topLeft = Offset(x - scale, TOP - 1f * scale),
                size = Size(w + 2f * scale, BLOCK_H + 2f * scale), cornerRadius = CornerRadius(9f * scale),
            )
        }
        scope.drawRoundRect(tint, topLeft = Offset(x, TOP), size = Size(w, BLOCK_H), cornerRadius = box)
        // Label space is the block width less 8 * scale of padding on each side. A 40 px block at
        // scale 1 gives 24; a result of 8 or less skips the label and its tag entirely.
        val inner = (w - 16f * scale).toInt()
        if (inner > 8) {
            val tc = if (sel) W.black else W.black(0.8f)
            val lab = textMeasurer.measure(
                bl.text, TextStyle(color = tc, fontSize = 10.sp, fontFamily = Fonts.geist, fontWeight = Wt.semibold), overflow = TextOverflow.Ellipsis,
                maxLines = 1, constraints = Constraints(maxWidth = inner),
            )
            // With a tag, the label is pinned near the top so the tag fits below it. Without a
            // tag, the label is centred vertically.
            val y0 = if (bl.tag != null) TOP + 6f * scale else TOP + BLOCK_H / 2f - lab.size.height / 2
            scope.drawText(lab, topLeft = Offset(x + 8f * scale, y0))
            bl.tag?.let {
                val ttc = W.black(if (bl.tagBold) 0.7f else 0.6f)
                val tl = textMeasurer.measure(
                    it, TextStyle(color = ttc, fontSize = 7.sp, fontFamily = Fonts.geist, fontWeight = if (bl.tagBold) Wt.bold else Wt.medium),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1, constraints = Constraints(maxWidth = max((inner - 4f * scale).toInt(), 1)),
                )
                // the tag sits at the bottom of the block on a dark pill
                val ty = TOP + BLOCK_H - 6f * scale - tl.size.height
                // The pill extends 2 * scale past the tag text on each side and is raised by the
                // same 2 * scale that the text is drawn above ty.
                scope.drawRoundRect(
                    W.black(0.2f), topLeft = Offset(x + 8f * scale - 2f * scale, ty - 2f * scale - 1f * scale),
                    size = Size(tl.size.width + 4f * scale, tl.size.height + 2f * scale), cornerRadius = CornerRadius(4f * scale),
                ); scope.drawText(tl, topLeft = Offset(x + 8f * scale, ty - 2f * scale))
            }
        }
        // The dashed ring is drawn whether or not the block is busy, but the warning icon is drawn
        // only on a block that is not busy.
        if (bl.lowConf) {
            // low confidence: a dashed amber ring
            scope.drawRoundRect(
                W.amber300.a(0.8f), topLeft = Offset(x + 0.5f * scale, TOP + 0.5f * scale),
                size = Size(w - 1f * scale, BLOCK_H - 1f * scale), cornerRadius = CornerRadius(7.5f * scale),
                style = Stroke(1f * scale, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * scale, 3f * scale))),
            ); if (!bl.busy) scope.drawLucide(
                "AlertTriangle", Offset(x + w - 4f * scale - 12f * scale, TOP + 2f * scale), 12f * scale, W.amber800, W.amber200.a(0.8f),
            )
        }
        // The veil is drawn after the label and tag, so it dims them too. The spinner itself is
        // drawn only in the overlay pass.
        if (bl.busy) scope.drawRoundRect(
            W.black(0.3f), topLeft = Offset(x, TOP), size = Size(w, BLOCK_H), cornerRadius = box,
        )
        // trim grips on the single selected block
        if (sel && selectedBlock(controller) == i) listOf(x - 5f * scale, x + w - 5f * scale).forEach { p ->
            scope.drawRoundRect(
                W.black(0.25f), topLeft = Offset(p, TOP + BLOCK_H / 2f - 13f * scale + 2f * scale),
                size = Size(10f * scale, 26f * scale), cornerRadius = CornerRadius(6f * scale),
            ); scope.drawRoundRect(W.white, topLeft = Offset(p, TOP + BLOCK_H / 2f - 13f * scale), size = Size(10f * scale, 26f * scale), cornerRadius = CornerRadius(6f * scale))
            // The dark notch is 2 * scale wide and 12 * scale tall, centred in a 10 * scale grip.
            // Each grip starts 5 * scale left of its block edge so that it straddles the edge, and
            // has a shadow 2 * scale lower.
            scope.drawRect(W.black(0.4f), topLeft = Offset(p + 4f * scale, TOP + BLOCK_H / 2f - 13f * scale + 7f * scale), Size(2f * scale, 12f * scale))
        }
    }
    // spinner over blocks that are being processed
    if (overlay && spinnerAngle != null) blocks0.forEach { bl ->
        if (bl == null || !bl.busy || bl.e < viewStart || bl.s > viewEnd) return@forEach
        val x = xAt(vx, scrollMs, pxPerMs, bl.s)
        // The spinner's centre uses the 14 * scale minimum width even in word mode, where the base
        // pass uses 12.
        val cx = x + max(xAt(vx, scrollMs, pxPerMs, bl.e) - x, 14f * scale) / 2f
        // The angle is read from spinnerAngle.value at paint time. A null spinnerAngle turns off
        // the whole spinner loop.
        scope.drawLucide("Loader2", Offset(cx - 8f * scale, TOP + BLOCK_H / 2f - 8f * scale), 16f * scale, W.white, turn = spinnerAngle.value)
    }

    // sound lane
    val SOUND_Y = 64f * scale
    val SOUND_H = 22f * scale
    if (base && showSounds) {
        // selected drawn last so it stays on top of an overlap
        for (s in sounds.sortedBy { if (it.id == trackEditor.soundId) 1 else 0 }) {
            // sortedBy is stable, so every unselected sound keeps its order and only the selected
            // one moves to the end.
            val x = xAt(vx, scrollMs, pxPerMs, s.startMs)
            // Pills are at least 54 * scale wide, and the off-screen test uses this padded width
            // rather than the sound's time range.
            val w = max(s.durMs * pxPerMs, 54f * scale)
            if (x + w < 0f || x > scope.size.width) continue
            val sel = s.id == trackEditor.soundId
            // hit marker, with the label to its right
            val hx = x + 4f * scale + s.hitMs * pxPerMs
            val labX = hx + 6f * scale
            // The label may use the space from labX up to 6 * scale short of the pill's full
            // width. At 6 px or less the label is null and only the marker is drawn.
            val innerW = (x + w - labX - 6f * scale).toInt()
            val lab = if (innerW > 6) textMeasurer.measure(
                s.label, TextStyle(color = if (sel) W.black else Color(0xFFDFF2FE), fontSize = 9.sp, fontFamily = Fonts.geist, fontWeight = Wt.semibold),
                overflow = TextOverflow.Ellipsis, maxLines = 1, constraints = Constraints(maxWidth = innerW),
            ) else null
            // Example at scale 1, with x 100, hitMs 200 and pxPerMs 0.1: the marker is at 124 and
            // the label starts at 130. A 30 px label makes hitW 124 - 100 + 2 + 4 + 30 = 60, so
            // the pill is min(w, 66) wide.
            val hitW = hx - x + 2f * scale + 4f * scale + (lab?.size?.width ?: 0)
            // the pill only spans the marker and label
            val ww = min(w, hitW + 6f * scale)
            if (sel) {
                scope.drawRoundRect(
                    W.sky200, topLeft = Offset(x - 2f * scale, SOUND_Y - 2f * scale),
                    size = Size(ww + 4f * scale, SOUND_H + 4f * scale), cornerRadius = CornerRadius(8f * scale),
                ); scope.drawRoundRect(W.sky400, topLeft = Offset(x, SOUND_Y), size = Size(ww, SOUND_H), cornerRadius = CornerRadius(6f * scale))
            } else scope.drawRoundRect(W.sky500.a(0.35f), topLeft = Offset(x, SOUND_Y), size = Size(ww, SOUND_H), cornerRadius = CornerRadius(6f * scale))
            val icCol = if (sel) W.black(0.5f) else W.sky200.a(0.8f)
            scope.drawRoundRect(
                icCol, topLeft = Offset(hx, SOUND_Y + SOUND_H / 2f - 6f * scale),
                size = Size(2f * scale, 12f * scale), cornerRadius = CornerRadius(1f * scale),
            )
            lab?.let { scope.drawText(it, topLeft = Offset(labX, SOUND_Y + SOUND_H / 2f - it.size.height / 2)) }
        }
    }

    // layer lanes, laid out by the packed rows
    val LAYER_Y = layersTop * scale
    val ROW_H = 24f * scale
    val ROW_GAP = 27f * scale
    if (base && packedRef.rows > 0) {
        // picked last so a stripe never hides its own edit knobs
        for (l in layerRows.sortedBy { if (it.key in pickedLayers) 1 else 0 }) {
            // a live trim drag overrides the stored start and duration
            val tr = trimState.value?.takeIf { it.first == l.key }
            // trimState holds a layer key, a start and a duration. Only the layer whose key
            // matches takes the override, and the third value is used as the duration, not as an
            // end time.
            val sMs = tr?.second ?: l.startMs
            val dMs = tr?.third ?: l.durationMs
            // Stripes are at least 22 * scale wide, and the off-screen test uses that width.
            val x = xAt(vx, scrollMs, pxPerMs, sMs); val w = max(dMs * pxPerMs, 22f * scale)
            if (x + w < 0f || x > scope.size.width) continue
            // Rows are ROW_GAP apart and ROW_H tall, which leaves 3 * scale between rows. A key
            // missing from rowOf lands in row 0, and row 2 at scale 1 starts 54 px below LAYER_Y.
            val y = LAYER_Y + (packedRef.rowOf[l.key] ?: 0) * ROW_GAP; val on = l.key in pickedLayers
            val tone = LayerTone.of(l.kind)
            // fillCol is assigned in both branches. Picked stripes get the ring plus the lit fill;
            // all others get the idle fill.
            val fillCol: Color; if (on) {
                scope.drawRoundRect(tone.ring, topLeft = Offset(x - 2f * scale, y - 2f * scale), size = Size(w + 4f * scale, ROW_H + 4f * scale), cornerRadius = CornerRadius(8f * scale))
                fillCol = tone.lit
            } else fillCol = tone.idle
            scope.drawRoundRect(fillCol, topLeft = Offset(x, y), size = Size(w, ROW_H), cornerRadius = CornerRadius(6f * scale))
            // Only a layer that is both picked and selected gets knobs and the wider 16 * scale
            // indent that clears the left knob.
            val isCur = on && selectedLayer?.key == l.key
            val indent = if (isCur) 16f * scale else 6f * scale
            val fg = if (on) W.black else tone.ink
            val knobW = 14f * scale
            // icon and label are clipped to the stripe, short of the right knob
            scope.clipRect(x, y, x + w - if (isCur) 14f * scale else 2f * scale, y + ROW_H) {
                // The icon is skipped when the stripe is no wider than the indent plus one knob.
                if (w > indent + knobW) scope.drawLucide(LayerTone.icon(l.kind), Offset(x + indent, y + ROW_H / 2f - 6f * scale), 12f * scale, fg)
                // The label width subtracts the indent, 18 * scale for the icon slot and the right
                // margin. At scale 1, a 100 px current stripe gives 100 - 16 - 18 - 16 = 50.
                val maxW = (w - indent - 18f * scale - if (isCur) 16f * scale else 6f * scale).toInt()
                if (maxW > 8) {
                    val lab = textMeasurer.measure(
                        layerLabels[l.key] ?: "", TextStyle(color = fg, fontSize = 10.sp, fontFamily = Fonts.geist, fontWeight = Wt.semibold),
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        constraints = Constraints(maxWidth = maxW),
                    )
                    scope.drawText(lab, topLeft = Offset(x + indent + 16f * scale, y + ROW_H / 2f - lab.size.height / 2))
                }
            }
            // resize knobs at both edges of the current layer
            if (isCur) for (ex1 in listOf(x, x + w - knobW)) {
                // The whole stripe shape is redrawn dark but clipped to the knob, so each end
                // darkens while the stripe's rounded corner stays intact.
                scope.clipRect(ex1, y, ex1 + knobW, y + ROW_H) {
                    scope.drawRoundRect(W.black(0.25f), topLeft = Offset(x, y), size = Size(w, ROW_H), cornerRadius = CornerRadius(6f * scale))
                }
                scope.drawRoundRect(W.black(0.6f), topLeft = Offset(ex1 + 6f * scale, y + ROW_H / 2f - 6f * scale), size = Size(2f * scale, 12f * scale), cornerRadius = CornerRadius(1f * scale))
            }
        }
    }

    // main track: thumbnails on top, waveform strip below
    val CLIP_Y = clipTop * scale
    val CLIP_H = (clipExtra + 40) * scale
    // With clipExtra 0 and scale 2, CLIP_H is 80, THUMB_H rounds 52.8 to 53, and the wave lane
    // gets 80 - 53 - 4 = 23.
    val THUMB_H = (CLIP_H * 0.66f).roundToInt().toFloat()
    val WAVE_Y = CLIP_Y + THUMB_H
    val waveTop = WAVE_Y + 2f * scale
    // A lane of 2 px or less turns the waveform off and leaves only the flat line.
    val wLane = CLIP_H - THUMB_H - 2f * scale
    val outStart = xAt(vx, scrollMs, pxPerMs, 0L); val outEnd = xAt(vx, scrollMs, pxPerMs, end)
    // Without a strip a fixed default aspect is used. Tiles are never narrower than 18 * scale.
    val tRatio = thumbStrip?.aspect ?: 0.5625f; val tileW = max(18f * scale, tRatio * THUMB_H)
    // shiftAt is either null or a pair of a first clip index and a pixel offset. Clips from that
    // index on are moved by the offset, and the keyframe ticks below apply the same rule.
    val shiftAt = trimShift(clips, spans, trimShiftState.value, pxPerMs)
    clips.forEachIndexed { i, c ->
        val sp = spans[c.id] ?: return@forEachIndexed
        val oS = sp.outA
        val oE = sp.outB
        // Spans of zero or negative length are skipped before anything is drawn for the clip,
        // chips included.
        if (oE <= oS) return@forEachIndexed
        val x = xd(vx, scrollMs, pxPerMs, oS) + if (shiftAt != null && i >= shiftAt.first) shiftAt.second else 0f
        // The width comes from the unshifted span, so a shift moves a clip without resizing it.
        val w = (oE - oS).toFloat() * pxPerMs; if (x + w < 0f || x > scope.size.width) return@forEachIndexed
        val x0 = x + 1f * scale
        // A 1 * scale inset on each side separates neighbouring clips, and w0 stays at least 3 *
        // scale for very short clips.
        val w0 = max(3f * scale, w - 2f * scale)
        if (base) {
            scope.clipRect(x0, CLIP_Y, x0 + w0, CLIP_Y + CLIP_H) {
                scope.drawRoundRect(Color(0xFF1F2A33), topLeft = Offset(x0, CLIP_Y), size = Size(w0, CLIP_H), cornerRadius = CornerRadius(6f * scale))
                // media clips show their own thumbnail on every tile, decoded once and cached
                val mAsset = trackEditor.media(c.mediaId)
                // A decode that throws is turned into null by runCatching, as is an asset without
                // a thumb. Tiles with no frame fall back to a faint placeholder rect.
                val deckThumb = mAsset?.let { asset ->
                    thumbCache.getOrPut(asset.id) {
                        asset.thumb?.let { t -> runCatching { BitmapFactory.decodeFile(t)?.asImageBitmap() }.getOrNull() }
                    }
                }
                // Tiles run from x in tileW steps, so w 100 with tileW 30 paints 4 tiles, and the
                // last one spills into the clipRect. Tiles wholly off screen are counted but not
                // drawn.
                var ft = 0; while (ft * tileW < w) { val fx = x + ft * tileW
                    if (fx + tileW < 0f || fx > scope.size.width) { ft++; continue }
                    // Media clips reuse one image, and freeze clips show the frame at freezeAt.
                    // Other clips sample the middle of each tile: with oS 5000, tileW 30, ft 1 and
                    // pxPerMs 0.1 the middle is 45 px in, so ms1 is 5450. outToSrc maps that to a
                    // source time, and its whole second indexes thumbStrip. The min with w - 1
                    // keeps the last tile's sample inside the clip.
                    val fi = if (c.mediaId != null) deckThumb else when { c.freezeAt != null -> thumbStrip?.get((c.freezeAt!! / 1_000).toInt())
                        else -> { val ms1 = oS + min(w - 1f, ft * tileW + tileW / 2f) / pxPerMs; thumbStrip?.get((MainTrack.outToSrc(editSegs, ms1) / 1_000.0).toInt()) } }
                    if (fi != null) {
                        // cover the tile and center-crop the frame
                        val fitS = max(tileW / fi.width, THUMB_H / fi.height)
                        // Example: a 40 x 45 tile and a 160 x 90 frame give fitS = max(0.25, 0.5)
                        // = 0.5, so an 80 x 90 window is cut starting at x 40, the middle of the
                        // frame.
                        val vw = (tileW / fitS).toInt().coerceIn(1, fi.width); val vh = (THUMB_H / fitS).toInt().coerceIn(1, fi.height)
                        scope.drawImage(fi, srcOffset = IntOffset((fi.width - vw) / 2, (fi.height - vh) / 2), srcSize = IntSize(vw, vh),
                            dstOffset = IntOffset(fx.roundToInt(), CLIP_Y.roundToInt()), dstSize = IntSize(tileW.roundToInt(), THUMB_H.roundToInt()))
                    } else scope.drawRect(W.white(0.04f), topLeft = Offset(fx, CLIP_Y), size = Size(tileW, THUMB_H))
                    // A 1 px dark line marks the right edge of each tile.
                    scope.drawRect(W.black(0.25f), topLeft = Offset(fx + tileW - 1f, CLIP_Y), size = Size(1f, THUMB_H))
                    ft++ }
                // waveform of the project audio, sampled at each bar's source time; otherwise a flat line
                if (wfRef != null && wfRef.isNotEmpty() && c.mediaId == null && c.freezeAt == null && wLane > 2f) {
                    // Gain above 1.6 is capped for drawing, and the duration floor of 1 keeps the
                    // division below away from zero.
                    val gn = min(1.6f, c.gain); val dur = controller.project.durationMs.coerceAtLeast(1L)
                    // Only the visible part of the clip is sampled: bars start at max(x, 0) and
                    // stop at the canvas edge.
                    var tCur = max(x, 0f)
                    val tEnd = min(x + w, scope.size.width)
                    // The capacity estimate is two points per bar, at one bar every 2 * scale px,
                    // plus two spare.
                    val pts = ArrayList<Offset>((((tEnd - tCur) / (2f * scale)).toInt().coerceAtLeast(0) shl 1) + 2)
                    val barW = scale * 1.3f
                    while (tCur < tEnd) {
                        // Each bar samples 1 * scale into itself, maps that output time to source
                        // time, and scales it by the project duration to an array slot clamped to
                        // both ends. With 1000 samples, 60000 ms and a source time of 15000 ms,
                        // the slot is 250.
                        val amp = wfRef[(MainTrack.outToSrc(editSegs, oS + (tCur - x + 1f * scale) / pxPerMs) / dur * wfRef.size).toInt().coerceIn(0, wfRef.size - 1)]
                        // Bar height is amp times gain, capped at 1 and scaled to the lane less 2
                        // * scale, but never below 1 px. An amp of 0.5 at gain 1.6 fills 0.8 of
                        // that height.
                        val hh = max(1f, min(1f, amp * gn) * (wLane - 2f * scale)); val cy = waveTop + wLane / 2f
                        pts.add(Offset(barW / 2f + tCur, cy - hh / 2f)); pts.add(Offset(barW / 2f + tCur, cy + hh / 2f))
                        tCur += 2f * scale }
                    // PointMode.Lines joins consecutive pairs, so each pair of points added above
                    // becomes one vertical bar of width barW.
                    if (pts.isNotEmpty()) scope.drawPoints(pts, PointMode.Lines, Color(0xD934D399), barW)
                } else scope.drawRect(Color(0x5534D399), topLeft = Offset(x0, waveTop + wLane / 2f), size = Size(w0, 1f * scale))
            }
        }
        val sel = selectedClip?.id == c.id
        // The border is drawn outside the clipRect, so its stroke is not cut. A selected clip gets
        // a white 2 * scale stroke.
        if (base) scope.drawRoundRect(
            if (sel) W.white else W.black(0.5f), topLeft = Offset(x0, CLIP_Y), size = Size(w0, CLIP_H),
            cornerRadius = CornerRadius(6f * scale), style = Stroke(if (sel) 2f * scale else scale),
        )
        // chips run left to right along the clip's top edge
        val px = Ref.FloatRef()
        // When the clip starts left of 28 * scale, px becomes x0 + 30 * scale - x, which is always
        // 31 * scale from the canvas edge. For example, x -50 at scale 1 still gives 31. Otherwise
        // chips start 6 * scale inside the clip.
        px.element = x0 + if (x < 28f * scale) 30f * scale - x else 6f * scale; val py = CLIP_Y + 4f * scale
        if (c.freezeAt != null) timelineStripPaintChip(overlay, px, x0, w0, scale, textMeasurer, scope, py, "Freeze", W.sky500.a(0.8f), W.white, bold = true)
        MainTrack.clipSpeed(c).let {
            if (it != 1f) {
                // Whole speeds print without a decimal: 2.0 shows as 2x, and 1.5 shows as 1.5x.
                val whole = it.toInt()
                timelineStripPaintChip(overlay, px, x0, w0, scale, textMeasurer, scope, py, (if (it == whole.toFloat()) whole.toString() else it.toString()) + "x", W.black(0.6f), W.white, bold = true)
            }
        }
        // The name chip needs w above 64 * scale and is skipped on freeze clips, which carry the
        // Freeze chip. The length chip after it needs w above 34 * scale.
        if (w > 64f * scale && c.freezeAt == null) timelineStripPaintChip(overlay, px, x0, w0, scale, textMeasurer, scope, py, trackEditor.clipName(c), W.black(0.55f), W.zinc100, maxW = (120f * scale).toInt())
        if (w > 34f * scale) timelineStripPaintChip(overlay, px, x0, w0, scale, textMeasurer, scope, py, clipLen((sp.outB - sp.outA).toLong()), W.black(0.55f), W.zinc200)
        // Only a gain of exactly 0 shows the Muted chip.
        if (c.gain == 0f) timelineStripPaintChip(overlay, px, x0, w0, scale, textMeasurer, scope, py, "Muted", W.black(0.6f), W.white, bold = true)
        // A selected clip gets a 16 * scale white handle at each inner edge, with a dark bar over
        // the middle third of its height.
        if (base && sel) listOf(x0, x0 + w0 - 16f * scale).forEach { p ->
            scope.drawRoundRect(W.white, topLeft = Offset(p, CLIP_Y), size = Size(16f * scale, CLIP_H), cornerRadius = CornerRadius(6f * scale))
            scope.drawRect(W.black(0.6f), topLeft = Offset(p + 7f * scale, CLIP_Y + CLIP_H / 3f), size = Size(2f * scale, CLIP_H / 3f))
        }
    }
    // empty main track placeholder
    if (base && clips.isEmpty()) {
        // The placeholder spans from time 0 to mainEndMs.
        scope.drawRoundRect(W.mainTrack, topLeft = Offset(outStart, CLIP_Y), size = Size(outEnd - outStart, CLIP_H), cornerRadius = CornerRadius(6f * scale))
    }
    // selected clip's keyframe ticks
    if (base && selectedClip != null) spans[selectedClip.id]?.let { sp ->
        val shift = if (shiftAt != null && clips.indexOfFirst { it.id == selectedClip.id } >= shiftAt.first) shiftAt.second else 0f
        // Ticks sit 1 * scale above the wave lane, starting at the clip's shifted start. A null kf
        // map is passed as an empty map.
        scope.kfMarks(selectedClip.kf ?: emptyMap(), xd(vx, scrollMs, pxPerMs, sp.outA) + shift, pxPerMs, WAVE_Y - 1f * scale, kfState.value, scale)
    }
    // "add" badge after the end of the main track
    if (base) {
        val badgeR = 16f * scale
        // The badge's centre sits 8 * scale plus its radius past the end of the track, at the
        // caption row's vertical middle, so it scrolls with the clips.
        val bx = outEnd + 8f * scale + badgeR; val by = TOP + BLOCK_H / 2f
        scope.drawCircle(W.zinc800, badgeR, Offset(bx, by))
        scope.drawCircle(
            W.white(0.1f), badgeR, Offset(bx, by), style = Stroke(1f * scale),
        )
        scope.drawLine(
            W.zinc300, Offset(bx - 5.3f * scale, by), Offset(bx + 5.3f * scale, by),
            1.33f * scale,
        ); scope.drawLine(
            W.zinc300, Offset(bx, by - 5.3f * scale), Offset(bx, by + 5.3f * scale),
            1.33f * scale,
        )
    }
}
