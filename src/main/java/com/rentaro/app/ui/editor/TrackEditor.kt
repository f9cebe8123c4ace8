package com.rentaro.app.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.edit.LayerTimes
import com.rentaro.core.model.media
import com.rentaro.core.model.AdjustmentLayer
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.AudioItems
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.Ids
import com.rentaro.core.model.LookSettings
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.MediaAsset
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Overlay
import com.rentaro.core.model.Project
import com.rentaro.core.model.Sfx
import com.rentaro.core.model.SfxInstance
import com.rentaro.core.model.clipsOrFull
import com.rentaro.core.model.media
import com.rentaro.core.model.segments
import com.rentaro.core.sfx.SfxLibrary
import kotlin.math.roundToLong

/**
 * Derived views + structural edits on the MAIN track, plus layer (overlay/audio/effect/graphic) editing.
 * Every clip edit operates on the *effective* clip list (`clipsOrFull`); a single identity main clip is
 * stored back as an empty list.
 */
class TrackEditor(private val ctl: EditorController) {
    private val project get() = ctl.project

    // Selection (UI state)
    var clipId by mutableStateOf<String?>(null)
    var soundId by mutableStateOf<String?>(null)
    private var inspectorState by mutableStateOf<Inspector?>(null)
    var inspector: Inspector?
        get() = inspectorState
        set(v) {
            val old = inspectorState
            inspectorState = v
            // Opening an inspector clears the graphics selection.
            if (v != null && ctl.graphics.selectedId != null) ctl.graphics.select(null)
            // Leaving the inspector that was opened with a return point: when it closes while Style is
            // open, restore the panel it came from.
            val lb = layersBack
            // The return point is dropped as soon as its inspector is replaced or closed. The
            // panel is restored only on a close (v == null) while Style is still open. Switching
            // straight to another inspector forgets it without changing the tool.
            if (lb != null && old == lb.first && v != lb.first) {
                layersBack = null
                if (v == null && ctl.openTool == Tool.STYLE) ctl.openTool = lb.second
            }
        }
    /** Return point: the inspector that was opened → the panel to restore when it closes. */
    private var layersBack: Pair<Inspector, Tool>? = null
    /** Open [i] straight into Style and make it the return point (closing it restores [back]). */
    fun openFrom(i: Inspector, startMs: Long, back: Tool) {
        // layersBack is set after the inspector, so the setter's return-point check runs against
        // the previous pair and cannot clear the new one.
        inspector = i; layersBack = i to back
        ctl.seek(startMs); ctl.openTool = Tool.STYLE
    }
    // Which tab the clip inspector is showing; kept across opens/closes and clip swaps.
    var clipTab by mutableStateOf("video")
    // Sheet sub-modes, held per editor; "basic" = the default editor.
    var videoSub by mutableStateOf("basic")
    var adjustSub by mutableStateOf("basic")

    var moveStart: Project? = null

    // Derived clips/segments, cached per project instance
    private var cacheFor: Project? = null
    private var cacheClips: List<MainClip> = emptyList()
    private var cacheSegs: List<EditSeg> = emptyList()
    val clips: List<MainClip> get() { refresh(); return cacheClips }
    val segs: List<EditSeg> get() { refresh(); return cacheSegs }
    private fun refresh() {
        // The cache is keyed on the Project instance (===), so any edit that yields a new Project
        // recomputes clips and segments, even if the new one is equal.
        if (cacheFor === project) return
        cacheFor = project
        cacheClips = clipsOrFull(project)
        cacheSegs = segments(project)
    }
    /**
     * With no segments, the output length is the project's own duration.
     */
    val outDurationMs: Long get() = segs.lastOrNull()?.outB?.toLong() ?: project.durationMs

    // Out ↔ Src
    fun srcMs(outMs: Long = ctl.positionMs): Long =
        if (segs.isEmpty()) outMs else MainTrack.outToSrc(segs, outMs.toDouble()).roundToLong()
    /**
     * Null when the source time is not played by any segment.
     */
    fun outMs(srcMs: Long): Long? = if (segs.isEmpty()) srcMs else MainTrack.srcToOut(segs, srcMs.toDouble())?.roundToLong()
    fun spans(): Map<String, MainTrack.Span> = MainTrack.clipSpans(clips, segs)

    // Media lookup; a missing asset name falls back to the project title
    fun media(id: String?): MediaAsset? = if (id == null) null else project.timeline.media.firstOrNull { it.id == id }
    fun isStill(c: MainClip): Boolean = MainTrack.isStill(c, project.media())
    fun clipName(c: MainClip): String = media(c.mediaId)?.name ?: (project.title.ifBlank { "Your video" })

    fun selectedClip(): MainClip? {
        val sel = ctl.selection as? Selection.Clip ?: return null
        // Prefers clipId. Otherwise it falls back to the selection's index and adopts that clip's
        // id as clipId, so this getter can change state.
        return clips.firstOrNull { it.id == clipId } ?: clips.getOrNull(sel.index)?.also { clipId = it.id }
    }

    // ── structural edits ──
    fun editTimeline(coalesce: String? = null, f: (com.rentaro.core.model.Timeline) -> com.rentaro.core.model.Timeline) =
        ctl.edit(coalesce) { it.copy(timeline = f(it.timeline)) }
    fun editClips(coalesce: String? = null, f: (List<MainClip>) -> List<MainClip>) =
        ctl.edit(coalesce) { pr -> withClips(pr, f) }
    /** Clip edit inside an ongoing edit session [step]. */
    fun editClipsIn(step: Any, f: (List<MainClip>) -> List<MainClip>) =
        ctl.editSession(step) { pr -> withClips(pr, f) }
    private fun withClips(pr: Project, f: (List<MainClip>) -> List<MainClip>): Project {
        var next = MainTrack.clipsOrFull(pr.timeline.clips, pr.durationMs).let(f)
        // Only a lone identity clip whose id is "c_main" collapses to the empty list. An identity
        // clip with any other id is stored as is.
        if (MainTrack.isIdentity(next, pr.durationMs) && next.singleOrNull()?.id == "c_main") next = emptyList()
        return pr.copy(timeline = pr.timeline.copy(clips = next))
    }
    /**
     * The default coalesce key is per clip id.
     */
    fun patchClip(id: String, coalesce: String? = null, f: (MainClip) -> MainClip) = editClips(coalesce ?: "clip-$id") { MainTrack.patch(it, id, f) }
    /** Select/deselect a main slot; never touches the layer inspector.
     *  @param seek move the playhead to the slot's start. */
    fun selectClip(id: String?, seek: Boolean = false) {
        clipId = id
        if (id != null) {
            val i = clips.indexOfFirst { it.id == id }
            if (i >= 0) {
                ctl.selection = Selection.Clip(i)
                if (seek) spans()[id]?.let { ctl.seek(it.outA.toLong()) }
            }
        } else if (ctl.selection is Selection.Clip) ctl.selection = Selection.None
    }

    // Split at the playhead; the new clip is selected only if a clip was selected before.
    // No-op when the split produces no new clip.
    fun split() {
        // The split is computed from the current clips before the edit, and the selection state is
        // read before the edit too.
        val (next, newId) = MainTrack.splitAtOut(clips, segs, ctl.positionMs.toDouble())
        if (newId != null) {
            val hadSelection = clipId != null
            editClips { next }
            if (hadSelection) selectClip(newId)
        }
    }

    /**
     * A no-op when duplicateClip yields no new id. Otherwise the copy is selected.
     */
    fun duplicate(id: String) { val (next,newId)=MainTrack.duplicateClip(clips,id); if(newId!=null){ editClips{next}; selectClip(newId) } }

    // Move a clip to index [to]; the moved clip stays selected.
    fun move(id: String, to: Int) {
        // Selection runs after the edit, so its index is the clip's new position.
        editClips { MainTrack.moveClip(it, id, to) }
        selectClip(id)
    }

    fun delete(id: String) {
        if (clips.size < 2) return // keep ≥1 clip
        // The index is captured before the edit, because clips reflects the new project once
        // ctl.edit has run.
        val oldIdx = clips.indexOfFirst { it.id == id }
        // Drop SFX whose hit time falls in a span that no longer plays after the removal; when nothing
        // was dropped, keep the original list.
        ctl.edit { pr ->
            var after = MainTrack.removeClip(MainTrack.clipsOrFull(pr.timeline.clips, pr.durationMs), id)
            // Uses ±1 ms of slack on each span edge: a hit exactly 1 ms outside a removed span is
            // still dropped.
            val spans = MainTrack.unplayedSpans(after, pr.durationMs)
            val sfxKept = pr.timeline.sfx.filter { s ->
                spans.none { (a, b) -> s.atMs >= a - 1L && s.atMs <= b + 1L }
            }
            if (MainTrack.isIdentity(after, pr.durationMs) && after.singleOrNull()?.id == "c_main") after = emptyList()
            pr.copy(timeline = pr.timeline.copy(
                clips = after,
                sfx = if (sfxKept.size == pr.timeline.sfx.size) pr.timeline.sfx else sfxKept))
        }
        // After a delete, the inspector is closed and no clip stays selected.
        inspector = null
        val fresh = clips; val pick = fresh.getOrNull((oldIdx - 1).coerceAtLeast(0))
        clipId = null
        ctl.selection = Selection.None
    }

    // Freeze frame at the playhead (3 s); selects the inserted clip
    fun freeze() {
        // A no-op when no frame can be frozen at the playhead.
        val (next, newId) = MainTrack.freezeAtOut(clips, segs, ctl.positionMs.toDouble(), 3000L, project.media())
        if (newId == null) return
        editClips { next }
        selectClip(newId)
    }

    // Trim a clip edge to [srcMs]; the second form runs inside an edit session
    fun trim(id: String, inEdge: Boolean, srcMs: Double) =
        editClips("trim-$id") { MainTrack.trimClip(it, id, inEdge, srcMs, project.durationMs, project.media()) }
    fun trim(id: String, inEdge: Boolean, srcMs: Double, step: Any) =
        editClipsIn(step) { MainTrack.trimClip(it, id, inEdge, srcMs, project.durationMs, project.media()) }

    // ── inspector ──
    fun openClip(tab: String) { val c = selectedClip() ?: return; clipTab = tab; inspector = Inspector.Clip(c.id); ctl.styleTab = StyleTab.TEMPLATES; ctl.openTool = Tool.STYLE }
    /**
     * Style is closed only if it is the open tool. Any other tool stays.
     */
    fun closeInspector() { inspector = null; if (ctl.openTool == Tool.STYLE) ctl.openTool = null }

    // ── sfx (timeline space is OUT-relative) ──
    /** Place an SFX at the playhead (converted to source ms), keep the list sorted and capped at 300. */
    fun addSfxAtPlayhead(sfxId: String) {
        val src = srcMs()
        val inst = Sfx.placeAt(sfxId, src, project.transcript?.words ?: emptyList())
        // Sorting before take keeps the 300 earliest hits, so once the cap is reached a new hit
        // later than all of them is not kept.
        editTimeline { it.copy(sfx = it.sfx.plus(inst).sortedBy { x -> x.atMs }.take(300)) }
        soundId = inst.id
    }

    fun patchSfx(id: String, coalesce: String? = null, f: (SfxInstance) -> SfxInstance) =
        editTimeline(coalesce ?: "sfx-$id") { t -> t.copy(sfx = t.sfx.map { if (it.id == id) f(it) else it }) }
    fun removeSfx(id: String) { editTimeline { it.copy(sfx = it.sfx.filter { s -> s.id != id }) }; if (soundId == id) soundId = null }
    /** `deltaMs == null` → reset: offset to 0 and the hit back onto its word's start when bound.
     *  Otherwise nudge: a word-bound hit moves its offset (clamped ±5 s, hit ≥ 0); a free hit shifts
     *  its time (≥ 0). */
    fun nudgeSfx(id: String, deltaMs: Long?) {
        val words = project.transcript?.words ?: emptyList()
        patchSfx(id, "nudge-$id") { s ->
            if (deltaMs == null) {
                val hit = words.firstOrNull { it.id == s.wordId }
                // When the sfx has no word, or its word is gone, atMs stays put and only the
                // offset resets.
                s.copy(atMs = hit?.startMs ?: s.atMs, offsetMs = 0L)
            } else if (s.wordId != null) {
                // word-bound: the hit is re-derived as word start + offset
                val hit = words.firstOrNull { it.id == s.wordId }
                // The offset is clamped, not the hit time. For example, offset 4800 plus a 500
                // nudge gives 5000. A word at 1200 with an offset of -2000 gives a hit at 0, not
                // -800.
                val off = ((s.offsetMs ?: 0L) + deltaMs).coerceIn(-5000L, 5000L)
                s.copy(atMs = ((hit?.startMs ?: s.atMs) + off).coerceAtLeast(0L), offsetMs = off)
            } else {
                s.copy(atMs = (s.atMs + deltaMs).coerceAtLeast(0L))
            }
        }
    }

    // ── SFX drag: whether the hit is word-bound is pinned at the first move and reused until
    // endSfxMove().
    private var movePin: Pair<String, Boolean>? = null   // id the pin belongs to + its word-bound state
    fun moveSfxTo(id: String, outHitMs: Long) {
        // A pin for a different sfx is ignored and replaced.
        val lock = (movePin?.takeIf { it.first == id })?.second
            ?: (project.timeline.sfx.firstOrNull { it.id == id }?.wordId != null).also { movePin = id to it }
        // The drag position arrives on the OUT axis and is stored in source ms.
        patchSfx(id) { Sfx.movedTo(it, srcMs(outHitMs), project.transcript?.words ?: emptyList(), lock) }
    }
    fun endSfxMove() { movePin = null }

    // ── assets (not undoable) ──
    fun addMedia(m: MediaAsset) = ctl.editOutsideUndo { it.copy(timeline = it.timeline.copy(media = it.timeline.media + m)) }
    fun removeMedia(id: String) = ctl.editOutsideUndo { it.copy(timeline = it.timeline.copy(media = it.timeline.media.filter { x -> x.id != id })) }

    /** Every placed-item mediaId (clips + overlays + audio). */
    fun usedMediaIds(): Set<String> = project.timeline.run {
        (clips.mapNotNull { it.mediaId } + overlays.map { it.mediaId } + audio.map { it.mediaId }).toSet()
    }

    /** Insert an asset as a main-track clip at the playhead's slot and select it. Undoable (editClips). */
    fun mediaToMain(mediaId: String) {
        // "main" becomes a clip over the whole project from 0. An unknown asset id returns without
        // an edit.
        val clip = if (mediaId == "main") MainClip(id = MainTrack.newClipId(), inMs = 0L, outMs = project.durationMs)
        else MainTrack.mediaClip(media(mediaId) ?: return)
        // The slot index is taken from the playhead before the insert.
        val at = MainTrack.insertIndexAt(clips, segs, ctl.positionMs.toDouble())
        editClips { MainTrack.insertClips(it, at, listOf(clip)) }
        selectClip(clip.id)
    }

    /** → PiP overlay: a new time-range layer at [atOut] and opens its inspector. Audio assets and
     *  unknown ids are rejected. Length: the video's length, the project's for "main", else 5 s —
     *  limited to what's left of the timeline, at least 500 ms. */
    fun mediaToOverlay(mediaId: String, atOut: Long = ctl.positionMs) {
        val m = media(mediaId)
        if (mediaId != "main" && (m == null || m.kind == MediaKind.AUDIO)) return
        // Images and other non-video assets get 5000 ms.
        val dur = if (m?.kind == MediaKind.VIDEO) m.durationMs else if (mediaId == "main") project.durationMs else 5000L
        // Aspect: the asset's measured aspect, else the project's, else 16:9.
        val vidAspect = when {
            m != null && m.width > 0 && m.height > 0 -> m.width.toFloat() / m.height
            // Used only when the asset has no measured size.
            project.width > 0 -> project.width.toFloat() / project.height
            else -> 16f / 9f
        }
        val ov = Overlay(id = Ids.make("o"), mediaId = mediaId, startMs = atOut,
            durationMs = minOf(dur, (outDurationMs - atOut).coerceAtLeast(500L)).coerceAtLeast(500L),
            aspect = vidAspect)
        editTimeline { it.copy(overlays = it.overlays + ov) }
        inspector = Inspector.Overlay(ov.id)
    }

    /** Add an overlay via [mediaToOverlay] and open it in Style with [back] as the return point. */
    fun addOverlayFrom(mediaId: String, back: Tool, atOut: Long = ctl.positionMs) {
        mediaToOverlay(mediaId, atOut)
        // The new overlay's id is read back from the inspector that mediaToOverlay just set.
        val created = inspector as? Inspector.Overlay ?: return
        layersBack = created to back; ctl.openTool = Tool.STYLE
    }

    // Picked media: add it; a non-audio pick also becomes an overlay opened from Layers.
    fun overlayPicked(m: MediaAsset?, atOut: Long) {
        if (m != null) { addMedia(m); if (m.kind != MediaKind.AUDIO) addOverlayFrom(m.id, Tool.LAYERS, atOut) }
    }

    /** → Audio track: a new lane item on the OUT axis. */
    fun mediaToAudio(mediaId: String, atOut: Long = ctl.positionMs, label: String? = null) {
        val asset = media(mediaId)
        // An unknown id returns here without an edit. A "main" source uses the project's length.
        val dur = if (mediaId == "main") project.durationMs else asset?.durationMs ?: return
        if (dur <= 0) return
        // packed onto a free row at the placement range
        val item = AudioItem(id = Ids.make("a"), mediaId = mediaId, startMs = atOut, durationMs = dur,
            row = AudioItems.freeRow(project.timeline.audio, atOut, dur),
            // label = given name, else the asset's name
            label = label ?: asset?.name)
        editTimeline { it.copy(audio = it.audio + item) }
    }

    // Where a duplicate starts, shared by audio, overlays and adjustments.
    private fun copiedAt(startMs: Long, durationMs: Long): Long =
        LayerTimes.copyStart(startMs, durationMs, outDurationMs)

    /** Duplicate an audio item — packed onto a free row. */
    fun duplicateAudio(id: String): String? {
        val src = project.timeline.audio.firstOrNull { it.id == id } ?: return null
        val dup = src.copy(id = Ids.make("a"), startMs = copiedAt(src.startMs, src.durationMs))
        // The free row is picked inside the edit, against the audio list that edit receives.
        editTimeline { it.copy(audio = it.audio + dup.copy(
            row = AudioItems.freeRow(it.audio, dup.startMs, dup.durationMs))) }
        return dup.id
    }

    /** Duplicate a PiP overlay — a new layer of the same asset, placed where it fits. */
    fun duplicateOverlay(id: String): String? {
        val src = project.timeline.overlays.firstOrNull { it.id == id } ?: return null
        val dup = src.copy(id = Ids.make("o"), startMs = copiedAt(src.startMs, src.durationMs))
        editTimeline { it.copy(overlays = it.overlays + dup) }
        return dup.id
    }

    /** Duplicate an effect layer — keep the look, placed where it fits. */
    fun duplicateAdjustment(id: String): String? {
        val src = project.timeline.adjustments.firstOrNull { it.id == id } ?: return null
        val dup = src.copy(id = Ids.make("e"), startMs = copiedAt(src.startMs, src.durationMs))
        editTimeline { it.copy(adjustments = it.adjustments + dup) }
        return dup.id
    }

    // ── Layers panel ──

    // Tab the overlay inspector is asked to open on.
    var overlayTabAsk by mutableStateOf<String?>(null)

    /** The layer the editor is acting on (selected graphic, or the opened overlay/audio/effect). */
    fun selectedLayer(): LayerRows.Layer? {
        // A graphic counts only when nothing inside it is picked; media_layer graphics are excluded.
        val gid = ctl.graphics.selectedId
        // A graphic with picked children does not count, and the lookup then falls through to the
        // inspector.
        if (gid != null && ctl.graphics.pick.isEmpty())
            return project.graphics.firstOrNull { it.id == gid && it.templateId != "media_layer" }
                ?.let { LayerRows.Layer(LayerRows.Src.GRAPHIC, it.id, it.startMs, it.durationMs) }
        val tl = project.timeline
        return when (val ins = inspector) {
            is Inspector.Overlay -> tl.overlays.firstOrNull { it.id == ins.id }?.let { LayerRows.Layer(LayerRows.Src.OVERLAY, it.id, it.startMs, it.durationMs) }
            is Inspector.Audio -> tl.audio.firstOrNull { it.id == ins.id }?.let { LayerRows.Layer(LayerRows.Src.AUDIO, it.id, it.startMs, it.durationMs) }
            is Inspector.Adjustment -> tl.adjustments.firstOrNull { it.id == ins.id }?.let { LayerRows.Layer(LayerRows.Src.EFFECT, it.id, it.startMs, it.durationMs) }
            else -> null     // a main clip is not a row here
        }
    }

    /** Is [l] the selected layer? For graphics, also true when it's among the picked ones. */
    fun isLayerSelected(l: LayerRows.Layer): Boolean = when (l.src) {
        // A picked graphic also counts as selected.
        LayerRows.Src.GRAPHIC -> ctl.graphics.selectedId == l.id || ctl.graphics.pick.contains(l.id)
        LayerRows.Src.OVERLAY -> (inspector as? Inspector.Overlay)?.id == l.id
        LayerRows.Src.AUDIO -> (inspector as? Inspector.Audio)?.id == l.id
        LayerRows.Src.EFFECT -> (inspector as? Inspector.Adjustment)?.id == l.id
    }

    /** The selected sound (last match by [soundId]). */
    fun selectedSfx(): SfxInstance? = soundId?.let { id -> project.timeline.sfx.lastOrNull { it.id == id } }

    /** Select a layer: clear other selections and open its inspector (graphics select in the graphics
     *  editor). Seeks into the layer only when the playhead is outside its span. */
    fun pickLayer(l: LayerRows.Layer) {
        // Clears every other selection first, so only the picked layer stays active.
        ctl.clearSelection(); soundId = null; clipId = null
        when (l.src) {
            LayerRows.Src.GRAPHIC -> {
                // A graphic is edited in the graphics editor, so any open inspector is closed.
                if (inspector != null) inspector = null
                ctl.graphics.select(l.id, false)
            }
            LayerRows.Src.OVERLAY -> inspector = Inspector.Overlay(l.id)
            LayerRows.Src.AUDIO -> inspector = Inspector.Audio(l.id)
            LayerRows.Src.EFFECT -> inspector = Inspector.Adjustment(l.id)
        }
        val p = ctl.positionMs
        // The end is inclusive. The seek lands 200 ms in, or at the midpoint for short layers. For
        // example, a 300 ms layer seeks to start + 150.
        if (p < l.startMs || p > l.startMs + l.durationMs)
            ctl.seek(l.startMs + minOf(200L, l.durationMs / 2))
    }

    fun clearLayer() {
        val g = ctl.graphics
        // Deselects graphics only when something is selected or picked.
        if (g.selectedId != null || g.pick.isNotEmpty()) g.select(null)
        // Only close a layer inspector; a clip inspector stays open.
        if (inspector != null && inspector !is Inspector.Clip) inspector = null
    }

    /** Edit a layer: graphics select in the graphics editor ("animation" → its tab 1); other layers open
     *  Style, an overlay optionally on [tab]. */
    fun editLayer(l: LayerRows.Layer, tab: String? = null) {
        when (l.src) {
            // "animation" moves the graphics editor to its tab 1 before selecting.
            LayerRows.Src.GRAPHIC -> { if (tab == "animation") ctl.graphics.tab = 1; ctl.graphics.select(l.id) }
            else -> { if (l.src == LayerRows.Src.OVERLAY && tab != null) overlayTabAsk = tab; ctl.openTool = Tool.STYLE }
        }
    }

    // One op per kind, via the existing removers/duplicators.
    fun deleteLayer(l: LayerRows.Layer) = when (l.src) {
        LayerRows.Src.GRAPHIC -> ctl.graphics.delete(l.id)
        LayerRows.Src.OVERLAY -> removeOverlay(l.id)
        LayerRows.Src.AUDIO -> removeAudio(l.id)
        LayerRows.Src.EFFECT -> removeAdjustment(l.id)
    }
    fun duplicateLayer(l: LayerRows.Layer) {
        when (l.src) {
            LayerRows.Src.GRAPHIC -> { ctl.graphics.duplicate(l.id, false); Unit }
            // Each copy opens its own inspector when the source exists.
            LayerRows.Src.OVERLAY -> duplicateOverlay(l.id)?.let { inspector = Inspector.Overlay(it) }
            LayerRows.Src.AUDIO -> duplicateAudio(l.id)?.let { inspector = Inspector.Audio(it) }
            LayerRows.Src.EFFECT -> duplicateAdjustment(l.id)?.let { inspector = Inspector.Adjustment(it) }
        }
    }

    /** A media's file length ("main" = the project's), or null when unknown/non-positive. */
    private fun fileMs(mediaId: String): Long? =
        if (mediaId == "main") project.durationMs else media(mediaId)?.durationMs?.takeIf { it > 0 }

    /** Set a layer's span (start + duration); overlays and audio retime via LayerTimes with the file
     *  length. Undoable. */
    fun retimeLayer(l: LayerRows.Layer, span: LayerTimes.Span, mode: LayerTimes.Mode) = when (l.src) {
        // Graphics retime by copying the span directly.
        LayerRows.Src.GRAPHIC -> ctl.graphics.changeIn(null, false, l.id) {
            it.copy(startMs = span.startMs, durationMs = span.durationMs)
        }
        LayerRows.Src.OVERLAY -> editTimeline { t -> t.copy(overlays = t.overlays.map {
            // Flag: not "main" and not a video asset.
            if (it.id == l.id) LayerTimes.retimed(it, span, mode, fileMs(it.mediaId),
                it.mediaId != "main" && media(it.mediaId)?.kind != MediaKind.VIDEO) else it
        }) }
        LayerRows.Src.AUDIO -> editTimeline { t -> t.copy(audio = t.audio.map {
            // Audio retimes with the file length, or null when it is unknown or non-positive.
            if (it.id == l.id) LayerTimes.retimed(it, span, mode, fileMs(it.mediaId)) else it
        }) }
        LayerRows.Src.EFFECT -> editTimeline { t -> t.copy(adjustments = t.adjustments.map {
            if (it.id == l.id) it.copy(startMs = span.startMs, durationMs = span.durationMs) else it
        }) }
    }

    // Audio item surgery
    fun patchAudio(id: String, coalesce: String? = null, f: (AudioItem) -> AudioItem) =
        editTimeline(coalesce ?: "audio-$id") { t -> t.copy(audio = t.audio.map { if (it.id == id) f(it) else it }) }
    /**
     * Closes whichever inspector is open, not only this item's.
     */
    fun removeAudio(id: String) { editTimeline { it.copy(audio = it.audio.filter { x -> x.id != id }) }; inspector = null }

    // Overlay item surgery
    fun patchOverlay(id: String, coalesce: String? = null, f: (Overlay) -> Overlay) =
        editTimeline(coalesce ?: "ov-$id") { t -> t.copy(overlays = t.overlays.map { if (it.id == id) f(it) else it }) }
    /**
     * Closes whichever inspector is open, not only this overlay's.
     */
    fun removeOverlay(id: String) { editTimeline { it.copy(overlays = it.overlays.filter { x -> x.id != id }) }; inspector = null }

    // ── effect layers (OUT-axis spans) ──
    /** The effect layer whose inspector is open. */
    fun selectedAdjustment(): AdjustmentLayer? =
        (inspector as? Inspector.Adjustment)?.id?.let { id ->
            project.timeline.adjustments.firstOrNull { it.id == id } }

    /** Add an effect layer at the playhead (up to 3 s, at least 500 ms) with an optional [look], as one
     *  undoable edit, and open its inspector. */
    fun addAdjustment(look: LookSettings? = null) {
        // avail is at least 500, so at the very end the layer still gets 500 ms. Example: at 9000
        // on 10000, the layer is min(3000, 1000) = 1000 ms.
        val at = ctl.positionMs; val avail = (outDurationMs - at).coerceAtLeast(500L)
        val l = AdjustmentLayer(id = Ids.make("e"), startMs = at, durationMs = minOf(3000L, avail).coerceAtLeast(500L), look = look)
        editTimeline { it.copy(adjustments = it.adjustments + l) }
        inspector = Inspector.Adjustment(l.id)
    }
    fun patchAdjustment(id: String, coalesce: String? = null, f: (AdjustmentLayer) -> AdjustmentLayer) =
        editTimeline(coalesce ?: "adj-$id") { t -> t.copy(adjustments = t.adjustments.map { if (it.id == id) f(it) else it }) }
    /**
     * Closes whichever inspector is open, not only this layer's.
     */
    fun removeAdjustment(id: String) { editTimeline { t -> t.copy(adjustments = t.adjustments.filter { it.id != id }) }; inspector = null }

    fun sfxLabel(s: SfxInstance): String = s.label ?: SfxLibrary.label(s.sfxId)
}
