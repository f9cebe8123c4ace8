/*
 * Builds a Media3 composition from a project timeline: a main video sequence, one padded sequence
 * per overlay, an optional audio-only bed, and one effect chain run on the composite. The main
 * track is either one whole-source item (plain video, no bed) or one clipped item per frame-grid
 * slot, all sharing one effect instance that picks each clip's look by output time. Inline PiPs
 * are computed first because their ids are removed from the overlay sequences and the main clip
 * pass draws them. The overlay spans are kept in the same index order as the sequences, so the
 * compositor settings can hide each overlay outside its span. Probed track durations and frame
 * times are cached per path in process-wide maps, and freeze stills are cached as PNGs in the
 * cache dir.
 */
package com.rentaro.render.edit

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoCompositorSettings
import androidx.media3.common.audio.SpeedProvider
import androidx.media3.common.util.Size
import androidx.media3.effect.Presentation
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import com.rentaro.core.model.Blends
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Overlay
import com.rentaro.core.model.Project
import com.rentaro.core.model.SpeedCurves
import com.rentaro.core.model.VideoGrid
import com.rentaro.core.model.canvasSettings
import com.rentaro.core.model.clipsOrFull
import com.rentaro.core.model.isPlainVideo
import com.rentaro.core.model.media
import com.rentaro.core.model.outDurationMs
import com.rentaro.core.model.segments
import com.rentaro.render.FrameRenderer
import com.rentaro.render.PlayerTime
import com.rentaro.render.ai.AiSource
import com.rentaro.render.ai.FacePackCache
import com.rentaro.render.ai.PosePackCache
import com.rentaro.render.ai.SourceFx
import com.rentaro.render.aiedits.FootFraming
import com.rentaro.render.gpu.BehindSubject
import com.rentaro.render.gpu.LayerCompositorEffect
import com.rentaro.render.gpu.PersonSplit
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Turns a [Project]'s timeline into a Media3 composition.
 *
 *  - Main video: one [EditedMediaItem] per planned grid item, clipped to its
 *    source window, or a still image for freezes and image clips.
 *  - Overlays: each gets its own sparse sequence (clear gaps + its content);
 *    the main track is added after them.
 *  - Audio: an optional audio-only bed sequence.
 */
object ProjectComposition {

    private const val PERF = "RentaroPerf"
    private const val TAG = "RentaroComposition"

    /**
     * Per-path cache for videoTrackMs with no eviction; a failed or durationless probe is stored
     * as Long.MAX_VALUE, so it is not probed again.
     */
    private val trackMs = ConcurrentHashMap<String, Long>()
    /**
     * Per-path cache for frameTimesUs; files with no video track or a failed read are stored as an
     * empty array, so later calls return null without reopening the file.
     */
    private val frameTimes = ConcurrentHashMap<String, LongArray>()

    @Volatile
    var itemClockAbsolute = true

    /**
     * When set, build skips whole-source framing and the clip effect pass, and main items get only
     * the non-cropping presentation.
     */
    @Volatile
    var benchPlainItems = false

    /**
     * compositors exposes the layer compositor effects placed in the chain; plain reports whether
     * the single whole-source main item was used.
     */
    class Built(
        val composition: Composition,
        val compositors: List<LayerCompositorEffect>,
        val plain: Boolean,
    )

    /**
     * @param last effects applied to the finished composite, after the layer
     *             compositors.
     */
    fun build(
        context: Context,
        p: Project,
        w: Int,
        h: Int,
        layers: List<FrameRenderer>,
        bed: File?,
        bedAsSequence: Boolean = true,
        last: List<Effect> = emptyList(),
        pathOf: (String) -> String = { it },
        layersAhead: Int = 1,
        softLayers: Boolean = false,
        pipPathOf: ((String, Double) -> String?)? = null,
    ): Built {
        // Segments feed the whole-source check, the clip spans, the AI source picker and the
        // subject remapping further down.
        val segs = p.segments()
        val clips = p.clipsOrFull()
        p.media()
        // Plain only when there is no bed file, because with a bed the main items must drop their
        // audio and be clipped per grid item.
        val plain = p.isPlainVideo() && bed == null
        val mainItems = ArrayList<EditedMediaItem>()
        // Overlays the main clip pass composites itself; they leave the overlay sequences.
        val pips = inlinePips(p, w, h, layers, pathOf)
        // These ids are filtered out of the overlay sequences below, so each inline PiP is drawn
        // only once, by the main clip pass.
        val pipIds = pips.map { it.id }.toSet()
        // Also gates footAt on the clip effect, so foot windows are queried only when some layer
        // wants framing.
        val wanted = FootFraming.wanted(layers)

        // Whole-source framing only when the output is the untouched source:
        // no overlays, no adjustments, no other media, freezes or stills.
        var whole = wanted && FootFraming.whole(layers) && p.timeline.overlays.isEmpty() &&
            p.timeline.adjustments.isEmpty() &&
            clips.none { it.mediaId != null || it.freezeAt != null } &&
            segs.none { it.still }

        // Stays null on the plain path, so EditSubject never gets a look lookup there.
        val lookAt: ((Double) -> ClipLook?)?
        if (plain) {
            val src = pathOf(p.sourcePath)
            // WholeSource keeps the full frame; otherwise the foot-framing presentation crops to w
            // x h.
            val fx: Effect = if (whole) FootFraming.WholeSource(w, h)
                     else FootFraming.presentation(w, h, layers, crop = true)
            // One item spans the whole source, e.g. durationMs 12500 gives 12_500_000 us.
            mainItems += EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(src))))
                .setDurationUs(p.durationMs * 1000L)
                .setEffects(Effects(emptyList(), listOf(fx)))
                .build()
            lookAt = null
        } else {
            val spans = MainTrack.clipSpans(clips, segs)
            val fps = VideoGrid.fps(p.fps)
            // Decoded frame times per clip; stills have none.
            val grid = VideoGrid.plan(clips, spans, fps) { c ->
                if (isStill(p, c)) null else frameTimesUs(pathOf(clipPath(p, c)))
            }
            // Each look carries its grid slot's output start and length, e.g. outA 2000 and outB
            // 3500 give lenMs 1500.
            val clipLooks = grid.map { g ->
                val c = clips[g.clip]
                g to ClipLook(
                    c.tx, c.kf, c.anim, c.look, c.mask,
                    clipOutA = g.outA, lenMs = g.outB - g.outA,
                    ai = c.ai, srcAt = SourceFx.srcAt(p, c, segs),
                )
            }
            // Built only when the project wants source effects; its presence later forces the clip
            // effect pass on.
            val source: AiSource? = if (SourceFx.wants(p)) {
                // Clip and its output start at an edit time in ms; null in a gap.
                val srcFx = SourceFx.picker(p, segs) { t ->
                    val f = floor(t * fps / 1000.0 + 0.5).toLong()
                    // Output time is rounded to the nearest frame: at 30 fps, t = 1016 ms gives
                    // floor(30.48 + 0.5) = 30, then the slot with frameA <= 30 < frameB is chosen.
                    grid.firstOrNull { g -> f >= g.frameA && f < g.frameB }?.let { clips[it.clip] to it.outA }
                }
                // The subject cutout of the first layer that carries one.
                val grade = layers.firstNotNullOfOrNull {
                    (it as? BehindSubject)?.subject ?: (it as? PersonSplit)?.subject
                }
                AiSource(
                    srcFx,
                    { FacePackCache.get(SourceFx.facesFile(p).path) },
                    grade,
                    p.matte?.packFile,
                    { PosePackCache.get(SourceFx.posesFile(p).path) },
                )
            } else null
            // Fallback for an empty grid: an all-null look with output start 0 and length 1 ms.
            val firstLook = clipLooks.firstOrNull()?.second ?: ClipLook(null, null, null, null, null, 0.0, 1.0)
            // One ClipEffect instance is shared by every main item, so it must find the current
            // clip from the output time rather than from the item it runs on.
            val fx = ClipEffect(w, h, firstLook, p.canvasSettings(), false,
                { ms -> ms / 1000.0 },
                // Which clip this output time shows; rounded to the nearest frame.
                clipAt = { t ->
                    val f = floor(t * fps / 1000.0 + 0.5).toLong()
                    clipLooks.firstOrNull { (g, _) -> f >= g.frameA && f < g.frameB }?.second
                        ?: clipLooks.lastOrNull()?.second
                },
                looks = clipLooks.map { it.second },
                fx = source,
                pips = pips,
                footAt = if (wanted) ({ t: Long -> layers.firstNotNullOfOrNull { it.footWindowAt(t) } }) else null,
            )
            // Same rounded-frame lookup as clipAt; handed to EditSubject so subject masks follow
            // the edit.
            lookAt = { t ->
                val f = floor(t * fps / 1000.0 + 0.5).toLong()
                clipLooks.firstOrNull { (g, _) -> f >= g.frameA && f < g.frameB }?.second
                    ?: clipLooks.lastOrNull()?.second
            }
            // True only if every clip look is identity, no canvas settings apply and there are no
            // inline PiPs; then the clip pass can be dropped.
            val fxIdentity = clipLooks.all { it.second.isIdentity() } &&
                p.canvasSettings() == null && pips.isEmpty()
            // Whole framing is narrowed again: it also needs identity looks, no AI source and the
            // bench flag off.
            whole = whole && !benchPlainItems && fxIdentity && source == null
            // Three outcomes: whole-source framing, the full clip pass when looks or the AI source
            // need it, otherwise a plain presentation without cropping.
            val exportFx: Effects = when {
                whole -> Effects(emptyList(), listOf<Effect>(FootFraming.WholeSource(w, h)))
                !benchPlainItems && (!fxIdentity || source != null) -> Effects(emptyList(), listOf<Effect>(fx))
                else -> Effects(
                    emptyList(), listOf<Effect>(FootFraming.presentation(w, h, layers, crop = false)))
            }
            // The log line is built only when the PERF tag is enabled at debug level.
            if (Log.isLoggable(PERF, Log.DEBUG)) {
                Log.d(PERF, "composition clips=${grid.size} " +
                    "clip_pass=${if (exportFx.videoEffects.any { it is ClipEffect }) "on" else "off (Presentation)"}" +
                    " ai_source=${source != null}")
            }
            // A null item (a freeze frame that could not be read) is skipped, so that slot adds no
            // time to the main sequence.
            for (g in grid) {
                clipItem(context, p, clips[g.clip], g, fps, exportFx, bed != null, pathOf)?.let { mainItems += it }
            }
        }

        val seqs = ArrayList<EditedMediaItemSequence>()
        // With a bed the main sequence is declared video-only; its items also drop audio, and the
        // bed supplies the sound.
        val mainSeq = (if (bed != null) EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_VIDEO)).addItems(mainItems)
                       else EditedMediaItemSequence.Builder(mainItems)).build()

        // --- Per-overlay sparse sequences ------------------------------------
        val outMs = p.outDurationMs()
        // Topmost first; inline PiPs are composited by the main pass instead.
        val ordered = p.timeline.overlays
            .filter { it.startMs < outMs && it.durationMs > 0 && !it.hidden && it.id !in pipIds }
            .sortedBy { it.z }.reversed()
        // Blend slots for under-cap overlays, painted before the layer compositors.
        val blends = PipBlends()
        val pipsById = HashMap<String, PipBlends.Pip>()
        // When a subject layer exists, an overlay without a cap counts as over-cap.
        val render = layers.any { it is BehindSubject || it is PersonSplit }
        // For templates with this prefix every overlay goes to the over-cap set, whatever its cap.
        val ae = p.style.templateId.startsWith("ae_")
        val over = PipBlends()
        // Under-cap overlays only take a blend slot when they have a blend code;
        // over-cap ones always do.
        for (o in ordered.reversed()) {
            // This loop runs bottom-up, so slots in each set are added in ascending z.
            if (!ae) {
                val cap = o.cap ?: if (render) "over" else "under"
                if (cap != "over") {
                    Blends.codeOf(o.blend)?.let { pipsById[o.id] = blends.add(it) }
                    continue
                }
            }
            // Over-cap overlays without a blend code still get a slot, with code 0.
            pipsById[o.id] = over.add(Blends.codeOf(o.blend) ?: 0)
        }
        // One entry per overlay sequence added to seqs, so entry i matches compositor input i.
        val shownSpans = ArrayList<Pair<Long, Long>>()
        for (o in ordered) {
            val pip = pipsById[o.id]
            // Pairs the slot with whichever set holds it, so the overlay's effect knows which
            // blend pass reads it.
            val pipSet = pip?.let { (if (it in over.pips) over else blends) to it }
            // A null item (media asset not found) adds neither a sequence nor a span, so the
            // indices stay aligned.
            val r = overlayItem(context, p, o, w, h, pathOf, pipSet, pipPathOf) ?: continue
            val (item, contentMs) = r
            // Content end is capped at the output end, e.g. outMs 10000, start 8000, content 3000
            // give end 10000 and no trailing gap.
            val end = min(outMs, o.startMs + contentMs)
            val seq = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_VIDEO))
            // The leading clear still keeps the overlay's content starting at its timeline
            // position.
            if (o.startMs > 0) seq.addItem(clearItem(context, o.startMs, w, h))
            seq.addItem(item)
            if (outMs > end) seq.addItem(clearItem(context, outMs - end, w, h))
            seqs += seq.build()
            // Blended overlays get the empty span (0, 0), so they are never shown directly; the
            // others use durationMs, not content length, capped at outMs.
            shownSpans += if (o.id in pipsById) 0L to 0L
                          else o.startMs to min(outMs, o.startMs + o.durationMs)
        }

        // --- Assemble ---------------------------------------------------------
        val mainIndex = seqs.size
        // The main sequence comes after all overlay sequences, and mainIndex records its
        // compositor input id.
        seqs += mainSeq

        // The bed is added as an audio-only sequence, video removed, lasting the full output
        // length.
        if (bed != null && bedAsSequence) {
            val b = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO))
            b.addItem(EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(bed))).setRemoveVideo(true).setDurationUs(outMs * 1000L).build())
            seqs += b.build()
        }
        // Order: under-cap blends, non-"all" adjustments, layer compositors,
        // over-cap blends, "all" adjustments, [last], frame tap.
        val fx = mutableListOf<Effect>()
        if (blends.pips.isNotEmpty()) fx += PipBlendEffect(blends)
        // Only adjustments that carry a look take part; scope "all" ones run later, over the
        // over-cap blends.
        val lay = p.timeline.adjustments.filter { it.look != null }
        val under = lay.filter { it.scope != "all" }
        if (under.isNotEmpty()) fx += AdjustEffect(under)
        // On an identity timeline the subject masks already line up with output time and are used
        // unchanged.
        val ident = MainTrack.isIdentity(p.timeline.clips, p.durationMs)
        val comps = layers.mapIndexed { i, layer ->
            when {
                // With whole-source framing the first layer's compositor is also given the output
                // size.
                whole && i == 0 -> LayerCompositorEffect(layer, null, layersAhead, softLayers, Size(w, h))
                // Off an identity timeline the subject mask is remapped through the edit.
                layer is BehindSubject -> LayerCompositorEffect(
                    BehindSubject(layer.inner, if (ident) layer.subject
                                  else EditSubject(segs, layer.subject, lookAt, p.width, p.height)),
                    null, layersAhead, softLayers)
                layer is PersonSplit -> LayerCompositorEffect(
                    if (ident) layer
                    else layer.withSubject(EditSubject(segs, layer.subject, lookAt, p.width, p.height)),
                    null, layersAhead, softLayers)
                else -> LayerCompositorEffect(layer, null, layersAhead, softLayers)
            }
        }
        fx += comps
        if (over.pips.isNotEmpty()) fx += PipBlendEffect(over)
        val over_ = lay.filter { it.scope == "all" }
        if (over_.isNotEmpty()) fx += AdjustEffect(over_)
        fx += last
        // A frame tap, when present, is always the final effect, after [last].
        FrameTap.effectOrNull()?.let { fx += it }
        val comp = Composition.Builder(seqs).setEffects(Effects(emptyList(), fx))
        // Each overlay sequence shows only inside its span; blended ones never
        // show directly (their blend effect paints them).
        if (ordered.isNotEmpty())
            // Without overlays no compositor settings are set, so the default compositing is used.
            comp.setVideoCompositorSettings(OverlayCompositing(mainIndex, shownSpans))
        return Built(comp.build(), comps, plain)
    }

    // --- overlay items --------------------------------------------------------

    /** Inline-PiP candidates: in z order, the bottom run of video overlays with
     *  no blend code and an "under" cap, composited by the main clip pass. */
    private fun inlinePips(p: Project, w: Int, h: Int,
                           layers: List<FrameRenderer>, pathOf: (String) -> String): List<PipInline.Pip> {
        // With inline PiPs turned off, every overlay keeps its own sequence.
        if (!PipSpeed.inline) return emptyList()
        val outMs = p.outDurationMs()
        val render = layers.any { it is BehindSubject || it is PersonSplit }
        val out = mutableListOf<PipInline.Pip>()
        // Visible overlays that start before the output end and have a length.
        val vis = p.timeline.overlays.filter { it.startMs < outMs && it.durationMs > 0 && !it.hidden }
        // Walks bottom-up in z; the run ends at the first overlay that fails a check.
        for (o in vis.sortedBy { it.z }) {
            val asset = if (o.mediaId != "main")
                p.timeline.media.firstOrNull { it.id == o.mediaId } else null
            // An id other than "main" with no matching asset is not video and so ends the run.
            val video = o.mediaId == "main" || (asset != null && asset.kind != MediaKind.IMAGE)
            // An overlay with a blend code, or any overlay under the prefixed templates, never
            // qualifies.
            val underCap = if (Blends.codeOf(o.blend) == null && !p.style.templateId.startsWith("ae_")) {
                (o.cap ?: if (render) "over" else "under") == "under"
            } else false
            if (!video || !underCap) break  // first non-qualifier ends the run
            if (PipSpeed.gate) {
                val overlapped = vis.any { v -> v.id != o.id && v.startMs < o.startMs + o.durationMs && o.startMs < v.startMs + v.durationMs }
                // At speed 1 the run also ends on time overlap with another visible overlay or a
                // length above half the output, e.g. 6000 ms against outMs 10000.
                if (o.speed == 1f && (overlapped || o.durationMs > outMs / 2)) break
            }
            val path = asset?.path ?: p.sourcePath
            val src = pathOf(path)
            val limitMs = min(asset?.durationMs ?: p.durationMs, videoTrackMs(src))
            // The in point is clamped to leave at least 100 ms of source, e.g. limit 5000 and in
            // 4950 become in 4900.
            val inMs = o.inMs.coerceIn(0L, max(0L, limitMs - 100L))
            // Continuing that example with duration 2000 at speed 1: min(5000, 6900) = 5000, so
            // content is (5000 - 4900) / 1 = 100 ms.
            val outPt = min(limitMs, inMs + (o.durationMs * o.speed).toLong()).coerceAtLeast(inMs + 100L)
            val contentMs = ((outPt - inMs) / o.speed).toLong()
            val tf = if (o.flipX || o.flipY) ClipTransform(flipX = o.flipX, flipY = o.flipY) else null
            val look = ClipLook(
                tx = tf, kf = o.kf, anim = o.anim, look = o.look, mask = o.mask,
                clipOutA = o.startMs.toDouble(), lenMs = o.durationMs.toDouble(),
                box = ClipFrame.Box(o.x, o.y, o.w, o.rot, o.opacity, o.shape, o.fit == "contain"),
                pip = if (PipFrame.wanted(o)) PipFrame.of(o) else null,
            )
            // The PiP's output end is capped at the output duration.
            out += PipInline.Pip(o.id, src, look, o.startMs, min(outMs, o.startMs + contentMs), inMs, o.speed, outPt)
        }
        return out
    }

    private fun overlayItem(ctx: Context, p: Project, o: Overlay, w: Int, h: Int,
                            pathOf: (String) -> String,
                            blend: Pair<PipBlends, PipBlends.Pip>? = null,
                            pipPathOf: ((String, Double) -> String?)? = null): Pair<EditedMediaItem, Long>? {
        // An overlay whose media asset is missing yields no item.
        val asset = if (o.mediaId != "main")
            p.timeline.media.firstOrNull { it.id == o.mediaId } ?: return null
        else null
        val img = asset?.kind == MediaKind.IMAGE
        val tf = if (o.flipX || o.flipY) ClipTransform(flipX = o.flipX, flipY = o.flipY) else null
        val srcFx = ClipEffect(w, h,
            ClipLook(tx = tf, kf = o.kf, anim = o.anim, look = o.look, mask = o.mask,
                     clipOutA = o.startMs.toDouble(), lenMs = o.durationMs.toDouble(),
                     box = ClipFrame.Box(o.x, o.y, o.w, o.rot, o.opacity, o.shape, o.fit == "contain"),
                     pip = if (PipFrame.wanted(o)) PipFrame.of(o) else null),
            null, true, { ms: Long -> ms / 1000.0 }, keep = blend)
        val effects = Effects(emptyList(), listOf<Effect>(srcFx))
        val path = asset?.path ?: p.sourcePath
        // Largest on-canvas width in pixels the overlay reaches, scaled up when a
        // filled box crops a wider source and when an animation may enlarge it.
        val maxW = o.kf?.get("w")?.maxOfOrNull { it.v } ?: o.w
        // Canvas pixels the overlay covers, e.g. w 1080 and width 50 give 540.
        val canvasShare = max(o.w, maxW) / 100.0 * w
        val aspect = o.aspect.toDouble().takeIf { it > 0.0 } ?: 1.0
        val boxAspect = o.shape?.toDouble() ?: aspect
        // A cover-fit box crops a wider source, e.g. aspect 1.78 in a square box gives 1.78, and
        // animation adds 1.25, so 540 * 1.78 * 1.25 is about 1200.
        val srcShare = if (o.fit != "contain" && aspect > boxAspect) aspect / boxAspect else 1.0
        val expand = if (o.anim != null) 1.25 else 1.0
        val photoScale = canvasShare * srcShare * expand
        // Videos may get a different source path sized to that scale; images, or a null from
        // pipPathOf, use pathOf.
        val mediaPath = (if (!img) pipPathOf?.invoke(path, photoScale) else null) ?: pathOf(path)
        if (img) {
            // Image overlays are shown at 30 fps for their full duration, with no in point or
            // speed.
            val item = MediaItem.Builder().setUri(Uri.fromFile(File(mediaPath))).setImageDurationMs(o.durationMs).build()
            return EditedMediaItem.Builder(item).setDurationUs(o.durationMs * 1000L)
                .setFrameRate(30).setEffects(effects).build() to o.durationMs
        }
        // The limit is probed on the path actually played, which may differ from the asset path.
        val limitMs = min(asset?.durationMs ?: p.durationMs, videoTrackMs(mediaPath))
        val inMs = o.inMs.coerceIn(0L, max(0L, limitMs - 100L))
        // Same clamping as inlinePips: at least 100 ms of source past the in point and never past
        // the limit.
        val outPt = min(limitMs, (o.durationMs * o.speed).toLong() + inMs).coerceAtLeast(100L + inMs)
        val item = MediaItem.Builder().setUri(Uri.fromFile(File(mediaPath)))
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(inMs).setEndPositionMs(outPt).build()).build()
        val eb = EditedMediaItem.Builder(item).setEffects(effects)
            .setRemoveAudio(true).setDurationUs(limitMs * 1000L)
        if (o.speed != 1f) eb.setSpeed(ConstantSpeed(o.speed))
        // Content length is the source span divided by speed, e.g. 3000 ms at 2x gives 1500 ms.
        return eb.build() to ((outPt - inMs) / o.speed).toLong()
    }

    private fun clearItem(context: Context, ms: Long, w: Int, h: Int): EditedMediaItem {
        // Written once under the cache dir and reused by every gap item afterwards.
        val f = File(context.cacheDir, "clear16.png")
        if (!f.exists()) f.outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val item = MediaItem.Builder().setUri(Uri.fromFile(f)).setMimeType("image/png").setImageDurationMs(ms).build()
        return EditedMediaItem.Builder(item).setDurationUs(ms * 1000L).setFrameRate(30)
            // A transparent 16px PNG stretched to the canvas fills the gap.
            .setEffects(Effects(emptyList(), listOf(Presentation.createForWidthAndHeight(w, h, Presentation.LAYOUT_STRETCH_TO_FIT)))).build()
    }

    /** Video track duration in ms; MAX when unknown. Cached per path. */
    fun videoTrackMs(path: String): Long = trackMs.getOrPut(path) {
        // A failed probe, a missing video track or a missing duration key gives Long.MAX_VALUE, so
        // the callers' min() falls back to the model's duration.
        val ex = MediaExtractor()
        try {
            ex.setDataSource(path)
            val f = (0 until ex.trackCount).map { ex.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            // The format duration is in microseconds and is converted to ms here.
            if (f != null && f.containsKey(MediaFormat.KEY_DURATION)) f.getLong(MediaFormat.KEY_DURATION) / 1000 else Long.MAX_VALUE
        } catch (_: Exception) { Long.MAX_VALUE } finally { ex.release() }
    }

    /** Sorted sample times (us) of the video track; null when there are none. Cached per path. */
    fun frameTimesUs(path: String): LongArray? {
        val ft = frameTimes.getOrPut(path) {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(path)
                val i = (0 until ex.trackCount).firstOrNull {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
                } ?: return@getOrPut LongArray(0)
                ex.selectTrack(i)
                val b = ArrayList<Long>(4096)
                // Reads every sample time of the video track until a negative time or the end.
                do { val t = ex.sampleTime; if (t < 0) break; b.add(t) } while (ex.advance())
                // Sorted because samples come in decode order, which can differ from presentation
                // order when frames are reordered.
                b.sorted().toLongArray()
            } catch (e: Exception) { Log.w(TAG, "frame times of $path", e); LongArray(0) }
            finally { ex.release() }
        }
        // Empty arrays, meaning no frames or a failed read, are reported as null.
        return ft.takeIf { it.isNotEmpty() }
    }

    /** One decoded frame at [atMs], cached as PNG so the freeze
     *  still is exactly what played. */
    fun freezeFrame(context: Context, path: String, atMs: Long): File? {
        // The cache key is the source's full path and the time.
        val f = File(context.cacheDir, "freeze/${path.hashCode()}_$atMs.png")
        // A non-empty cached file is reused without decoding again.
        if (f.exists() && f.length() > 0) return f
        f.parentFile?.mkdirs()
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            // OPTION_CLOSEST asks for the frame nearest the time, not just a sync frame; a null
            // bitmap returns null before any file is written.
            val bmp = mmr.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: return null
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            f
        } catch (e: Exception) { Log.w(TAG, "freeze frame failed", e); null } finally { mmr.release() }
    }

    /**
     * Falls back to the project source when the clip has no media id or its media is not found.
     */
    private fun clipPath(p: Project, c: MainClip): String =
        c.mediaId?.let { id -> p.timeline.media.find { it.id == id }?.path } ?: p.sourcePath

    /** Freezes and image clips render as stills. */
    private fun isStill(p: Project, c: MainClip): Boolean =
        c.freezeAt != null || (c.mediaId?.let { id -> p.timeline.media.find { it.id == id }?.kind } == MediaKind.IMAGE)

    /**
     * Returns null only when a freeze still cannot be produced; otherwise one item per grid slot.
     */
    private fun clipItem(context: Context, p: Project, c: MainClip, g: VideoGrid.Item, fps: Double, effects: Effects, removeAudio: Boolean, pathOf: (String) -> String): EditedMediaItem? {
        val asset = c.mediaId?.let { id -> p.timeline.media.find { it.id == id } }
        // Output span from the shared frame grid.
        val dur = VideoGrid.frameUs(g.frameB, fps) - VideoGrid.frameUs(g.frameA, fps)
        val still = isStill(p, c)
        if (still) {
            val f = if (c.freezeAt != null) freezeFrame(context, asset?.path ?: p.sourcePath, c.freezeAt!!)
                    else asset!!.path.let { File(it) }
            if (f == null) return null
            val item = MediaItem.Builder().setUri(Uri.fromFile(f))
                .setMimeType(if (f.name.endsWith(".png")) "image/png" else null)
                .setImageDurationMs(max(1L, Math.round(dur / 1000.0)))
                .build()
            return EditedMediaItem.Builder(item).setDurationUs(dur).setFrameRate(Math.round(fps).toInt())
                .setEffects(effects).build()
        }
        val src = pathOf(asset?.path ?: p.sourcePath)
        val sourceUs = (asset?.durationMs ?: p.durationMs) * 1000L
        val item = MediaItem.Builder().setUri(Uri.fromFile(File(src)))
            .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                .setStartPositionUs(g.srcStartUs)
                .setEndPositionUs(max(g.srcEndUs, g.srcStartUs + 1000L)).build()).build()
        val b = EditedMediaItem.Builder(item)
        b.setEffects(effects)
        b.setRemoveAudio(removeAudio || (asset?.silent == true))
        // The declared duration is the source length, or the clip end if that runs past it.
        b.setDurationUs(max(sourceUs, g.srcEndUs))
        val base = MainTrack.clipSpeed(c)
        // A speed curve takes precedence over the constant clip speed.
        if (c.curve != null) b.setSpeed(CurveSpeed(c, g.srcStartUs))
        else if (base != 1f) b.setSpeed(ConstantSpeed(base))
        return b.build()
    }

    /**
     * Reports one fixed speed with no later change point.
     */
    class ConstantSpeed(private val speed: Float) : SpeedProvider {
        override fun getSpeed(timeUs: Long) = speed
        override fun getNextSpeedChangeTimeUs(timeUs: Long) = C.TIME_UNSET
    }

    /** Piecewise-constant speed from a clip's speed curve, with piece starts
     *  relative to [clipStartUs]. */
    class CurveSpeed(c: MainClip, private val clipStartUs: Long = c.inMs * 1000L) : SpeedProvider {
        /**
         * Piece start times in microseconds, relative to clipStartUs, and ascending in the order
         * curveSplit returns them.
         */
        private val starts: LongArray
        private val speeds: FloatArray
        init {
            val base = MainTrack.clipSpeed(c).toDouble()
            val pieces = SpeedCurves.curveSplit(
                c.inMs.toDouble(), c.outMs.toDouble(),
                c.inMs.toDouble(), c.outMs.toDouble(), c.curve!!.pts)
            starts = LongArray(pieces.size) { (pieces[it].first * 1000.0).toLong() - clipStartUs }
            // Each piece's multiplier scales the base clip speed, clamped to 0.1 through 10.
            speeds = FloatArray(pieces.size) { (base * pieces[it].third).coerceIn(0.1, 10.0).toFloat() }
        }
        /**
         * Linear scan for the last piece starting at or before timeUs, e.g. starts [0, 500000,
         * 1200000] and t 700000 give 1; earlier times map to piece 0.
         */
        private fun idx(timeUs: Long): Int {
            var i = 0
            while (i + 1 < starts.size && starts[i + 1] <= timeUs) i++
            return i
        }
        /**
         * With no pieces the speed is 1 and the next-change call reports TIME_UNSET.
         */
        override fun getSpeed(timeUs: Long) = if (speeds.isEmpty()) 1f else speeds[idx(timeUs)]
        override fun getNextSpeedChangeTimeUs(timeUs: Long): Long {
            val i = idx(timeUs) + 1
            return if (i < starts.size) starts[i] else C.TIME_UNSET
        }
    }

    /** Main sequence always shown; each overlay sequence only inside its span. */
    private class OverlayCompositing(private val mainIndex: Int, private val spans: List<Pair<Long, Long>>) : VideoCompositorSettings {
        // One instance per state instead of one allocation per frame.
        private val shown = StaticOverlaySettings.Builder().build()
        /**
         * Hidden inputs stay in the composite but are drawn with zero alpha.
         */
        private val hidden = StaticOverlaySettings.Builder().setAlphaScale(0f).build()
        /**
         * Output takes the main sequence's size, or the largest input when that index is absent.
         */
        override fun getOutputSize(inputSizes: MutableList<Size>): Size =
            inputSizes.getOrNull(mainIndex) ?: inputSizes.maxBy { it.width * it.height }

        override fun getOverlaySettings(inputId: Int, presentationTimeUs: Long): OverlaySettings {
            if (inputId == mainIndex) return shown
            // An input without a span entry is hidden.
            val (s, e) = spans.getOrNull(inputId) ?: return hidden
            // Presentation time is mapped to media time, then turned from us to ms, and shown in
            // the half-open span [s, e), so a (0, 0) span never shows.
            val t = PlayerTime.mediaTime(presentationTimeUs) / 1_000L
            return if (t in s until e) shown else hidden
        }
    }
}
