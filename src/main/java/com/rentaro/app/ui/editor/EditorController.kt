package com.rentaro.app.ui.editor

import android.content.Context
import android.util.Log
import android.view.TextureView
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.rentaro.app.AppGraph
import com.rentaro.app.aiedits.AiEditController
import com.rentaro.app.aiedits.AiEditSlot
import com.rentaro.app.data.account.AccountRepository
import com.rentaro.app.data.account.Plan
import com.rentaro.app.data.matte.CloudMatte
import com.rentaro.app.data.matte.DeviceMatte
import com.rentaro.app.export.ExportService
import com.rentaro.app.render.ProjectLayers
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.app.ui.editor.graphics.GraphicsEditor
import com.rentaro.app.ui.editor.matte.MatteFixer
import com.rentaro.app.ui.editor.parity5.StyleClipHolder
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.core.align.RealignPlan
import com.rentaro.core.edit.AddCaption
import com.rentaro.core.edit.AutoCuts
import com.rentaro.core.edit.CaptionEdits
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.edit.StyleClipboard
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.edit.TimelineEdits
import com.rentaro.core.model.Aspect
import com.rentaro.core.model.CutoutStroke
import com.rentaro.core.model.Linkage
import com.rentaro.core.model.MatteRef
import com.rentaro.core.model.Project
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.core.model.outputSize
import com.rentaro.core.model.resolvedLines
import com.rentaro.core.project.ProjectIds
import com.rentaro.render.FrameRenderer
import com.rentaro.render.LayerStack
import com.rentaro.render.SwappableLayer
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.captions.style.StyleMath
import com.rentaro.render.gpu.SwappableSubject
import com.rentaro.render.graphics.GraphicsLayer
import com.rentaro.render.matte.FixedMask
import com.rentaro.render.matte.MaskPack
import com.rentaro.render.watermark.WatermarkRenderer
import java.io.File
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The editor's whole working state, above the screen. Edits go through
 * edit() so each makes an undo step and is saved shortly after; edits that
 * share a coalesce key within 800 ms share one step.
 */
class EditorController(
    private val graph: AppGraph,
    initial: Project,
    private val scope: CoroutineScope,
    val context: Context,
) {

    var project by mutableStateOf(initial)
        private set

    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    /** Undo steps made and not undone; unlike the stack, not trimmed at 50. */
    var undoDepth by mutableStateOf(0)
        private set

    var plan by mutableStateOf<Plan?>(null)
        private set
    /** Whether exports come out without a watermark. Null while unknown. */
    var exportsClean by mutableStateOf<Boolean?>(
        // Seeded from the entitlement this device kept, until the server answers.
        graph.account.cachedEntitlement(ProjectIds.videoRef(initial.id, initial.origin))
            ?.watermarkFree)
        private set
    var reexportNotice by mutableStateOf(false)

    var openTool by mutableStateOf<Tool?>(null)
    var styleTab by mutableStateOf(StyleTab.TEMPLATES)
    var laneMode by mutableStateOf(LaneMode.LINES)
    private val selectionState = mutableStateOf<Selection>(Selection.None)

    /** When the selection's kind changes, the style scope pick and the lane
     * mode follow it. */
    var selection: Selection
        get() = selectionState.value
        set(value) {
            val before = selectionState.value
            selectionState.value = value
            // Both follow only the change of kind, such as word to caption, from before to after.
            val next = EditorShell.pickAfter(styleScopePick,
                kindOfSelection(before), kindOfSelection(value))
            if (next != styleScopePick) styleScopePick = next
            val lane = EditorShell.laneAfter(kindOfSelection(before),
                kindOfSelection(value), if (laneMode == LaneMode.WORDS) "words" else "lines")
            val laneMode2 = if (lane == "words") LaneMode.WORDS else LaneMode.LINES
            if (laneMode2 != laneMode) laneMode = laneMode2
        }

    private fun kindOfSelection(s: com.rentaro.app.ui.editor.Selection): String = when (s) {
        is com.rentaro.app.ui.editor.Selection.Word -> "word"
        is com.rentaro.app.ui.editor.Selection.Lines -> "caption"
        else -> "none"
    }

    var smallSheet by mutableStateOf<SmallSheet?>(null)
    var mode by mutableStateOf(Mode.NONE)
    var moreMenu by mutableStateOf(false)

    /** The playhead, on the output timeline. */
    var positionMs by mutableLongStateOf(0L)
    var playing by mutableStateOf(false)
    var playingNow: () -> Boolean = { playing }

    /** Wired from the screen to the running preview. */
    var seekRequest: ((Long) -> Unit)? = null
    var playPauseRequest: (() -> Unit)? = null
    var previewView: TextureView? = null

    /** The styles clipboard, shared by every editor. */
    var styleClip: StyleClipboard.Clip?
        get() = StyleClipHolder.clip
        set(value) { StyleClipHolder.clip = value }

    /** The kind of clipboard action and how many it touched, shown for 1.8 s. */
    var clipNote by mutableStateOf<Pair<String, Int>?>(null)
    var toastNote by mutableStateOf<ToastNote?>(null)
    var toast: String?
        get() = toastNote?.text
        set(value) { toastNote = value?.let { ToastNote(it) } }

    val graphics = GraphicsEditor(this, scope)
    var styleScopePick by mutableStateOf<Pair<String, String>?>(null)

    private val undoStack = ArrayDeque<Project>()
    private val redoStack = ArrayDeque<Project>()
    private var lastCoalesce: String? = null
    private var lastEditAt = 0L
    private var saveJob: Job? = null
    /** Who made the newest step in editSession. */
    private var stepOwner: Any? = null

    val behindLayer = SwappableLayer()
    val subject = SwappableSubject()
    val captionLayer = SwappableLayer()
    val watermarkLayer = SwappableLayer()
    val previewLayers: FrameRenderer = LayerStack(listOf(captionLayer, watermarkLayer))
    val aiEditLayer = AiEditSlot()
    val track = TrackEditor(this)
    val aiTools = AiTools(this, scope)
    val aiEdit by lazy { AiEditController(this, scope) }
    var regenerateRequest: (() -> Unit)? = null

    private val outDurationState = derivedStateOf { track.outDurationMs }
    private val outSizeState = derivedStateOf { project.outputSize() }
    private val linesState = derivedStateOf { project.resolvedLines() }
    private val unverifiedState = derivedStateOf { lines.count { RealignPlan.unverifiedCaption(it.words) } }
    private val projectIdState = derivedStateOf { project.id }
    private val aspectState = derivedStateOf { project.aspect }
    private val titleState = derivedStateOf { project.title }
    private val sourceState = derivedStateOf {
        Triple(project.sourcePath, project.durationMs, minOf(project.width, project.height))
    }
    private val hasSfxState = derivedStateOf { project.timeline.sfx.isNotEmpty() }
    private val layerPackState = derivedStateOf { LayerRows.packOf(project) }
    private val hasTranscriptState = derivedStateOf { project.transcript != null }
    private val wordsState = derivedStateOf { project.transcript?.words ?: emptyList() }
    // Changes whenever anything the strip shows changes.
    private val stripState = derivedStateOf {
        listOf<Any?>(project.captions, project.timeline, project.transcript, project.tools,
            project.style.lines, project.title, project.durationMs, project.graphics, project.aiEdit)
    }

    val outDurationMs: Long get() = outDurationState.value
    val outWidth: Int get() = outSizeState.value.first
    val outHeight: Int get() = outSizeState.value.second
    val lines: List<ResolvedLine> get() = linesState.value
    val unverifiedCount: Int get() = unverifiedState.value
    val projectId: String get() = projectIdState.value
    val aspect: Aspect get() = aspectState.value
    val title: String get() = titleState.value
    val source: Triple<String, Long, Int> get() = sourceState.value
    val hasSfx: Boolean get() = hasSfxState.value
    val layerPack: LayerRows.Packed get() = layerPackState.value
    val hasTranscript: Boolean get() = hasTranscriptState.value
    val words: List<TWord> get() = wordsState.value
    val stripKey: Any get() = stripState.value

    /** The loaded cut-out mask, if any. */
    private var maskPack: MaskPack? = null
    internal var cutoutJob: Job? = null

    init {
        // Each new controller replaces the previous one here.
        last = this
        rebuildLayers()
        scope.launch {
            // If the plan cannot be read, the free plan is assumed.
            plan = runCatching { graph.account.plan() }.getOrDefault(AccountRepository.FREE)
            val e = graph.account.entitlement(initial)
            reexportNotice = e.reexportNotice
            // The server's word when it knew; otherwise what was known
            // before, and failing that what the credits last said.
            exportsClean = if (e.known) e.watermarkFree else exportsClean
                ?: graph.credits.credits.value?.watermarkFree
            // Rebuilt again so that the watermark layer follows the answer.
            rebuildLayers()
        }
    }

    var saving by mutableStateOf(false)
    /** Whether the docked captions list has focus. */
    var listFocus by mutableStateOf(false)
    /** Captions whose realign is running. */
    var realigning by mutableStateOf(emptySet<Int>())
        private set
    var pendingAutoAlign by mutableStateOf(false)
        private set
    /** When the current making began, kept across its progress updates. */
    var cutoutSince by mutableStateOf<Long?>(null)
        private set
    private var cutoutState by mutableStateOf<Cutout>(Cutout.None)
    val matteFix = MatteFixer(this)

    /** When docked, the Captions tool toggles list focus instead of opening. */
    var captionsDocked: Boolean = false

    private var scrubbingNow = false
    var scrubModeRequest: ((Boolean) -> Unit)? = null

    // --- Edits -------------------------------------------------------

    fun edit(coalesce: String? = null, f: (Project) -> Project) = edit(coalesce, false, f)

    /**
     * @param join merge this step into the one before with the same key
     *   even when more than 800 ms have passed since it.
     */
    fun edit(coalesce: String?, join: Boolean, f: (Project) -> Project) {
        // Auto cuts settle first and linkage settles last. A result equal to the current project
        // makes no step, no save and does not clear redo.
        val next = Linkage.settle(project, AutoCuts.settle(f(project)))
        if (next == project) return
        val now = System.currentTimeMillis()
        // A step merges only when its key matches the one before, under 800 ms has passed (or join
        // is set), and there is a step to merge into. For example, key "size" at t=0 and t=300
        // gives one step, but a third at t=1200 opens another.
        val merge = coalesce != null && coalesce == lastCoalesce &&
            (join || now - lastEditAt < 800L) && undoStack.isNotEmpty()
        if (!merge) {
            // The stack holds at most 50 snapshots and the oldest is dropped, while undoDepth
            // keeps counting. After 60 separate edits, undoDepth is 60 but only 50 undos are
            // possible.
            undoStack.addLast(project)
            if (undoStack.size > 50) undoStack.removeFirst()
            undoDepth++
        }
        lastCoalesce = coalesce
        lastEditAt = now
        stepOwner = null
        redoStack.clear()
        set(next)
    }

    fun undo() {
        val prev = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(project)
        undoDepth = (undoDepth - 1).coerceAtLeast(0)
        // Cleared so that the next edit after an undo opens its own step, instead of merging into
        // the restored state.
        lastCoalesce = null
        stepOwner = null
        set(EditorShell.undoRestore(prev, project))
    }
    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(project); undoDepth++; lastCoalesce = null; stepOwner = null
        set(EditorShell.undoRestore(next, project))
    }

    // --- Object moves ------------------------------------------------

    /**
     * One undo step per owner: edits from the same owner in a row share a
     * step, and a new owner, or an empty stack, opens one.
     */
    fun editSession(owner: Any, f: (Project) -> Project) {
        val next = Linkage.settle(project, AutoCuts.settle(f(project)))
        if (next == project) return
        // Owners are compared by identity, so two equal owner objects still open separate steps.
        if (stepOwner !== owner || undoStack.isEmpty()) {
            undoStack.addLast(project); if (undoStack.size > 50) undoStack.removeFirst()
            undoDepth++; stepOwner = owner
        }
        // A following edit() with a coalesce key always opens a step of its own, never merging
        // into this session.
        lastCoalesce = null; lastEditAt = System.currentTimeMillis()
        redoStack.clear(); set(next)
    }

    /** Applies an edit without an undo step and without settling it. */
    fun editOutsideUndo(f: (Project) -> Project) {
        // This bypasses settling and leaves both stacks alone, so redo still works after it.
        val next = f(project)
        if (next != project) set(next)
    }

    /** Swaps in a project without touching the undo stacks. */
    fun replaceQuietly(p: Project) {
        set(p)
    }

    /**
     * Edits can never change the matte or the cut-out fixes here: both are copied back from the
     * current project. That means undo and redo leave them as they are, and setMatte and
     * setCutoutFixes must assign project directly. templateChanged has to be read before project
     * is reassigned, or it would always compare the new template with itself.
     */
    private fun set(p: Project) {
        // The cut-out is fetched only when the template changes to one that needs it.
        val templateChanged = p.style.templateId != project.style.templateId
        // Edits never change the matte or the cut-out fixes; those have
        // their own setters.
        val keptFixes = project.cutoutFixes
        project = if (p.matte != project.matte) p.copy(matte = project.matte) else p
        if (project.cutoutFixes != keptFixes) project = project.copy(cutoutFixes = keptFixes)
        if (templateChanged && CaptionTemplates.needsCutout(project.style.templateId)) ensureCutout()
        // Every change to the stacks ends in set(), so the flags are refreshed here.
        canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
        // Run before the layers are rebuilt, so nothing points past the new caption list.
        sanitizeSelection()
        rebuildLayers()
        // Each change restarts a 500 ms timer, so a burst of edits saves once, 500 ms after the
        // last one.
        saveJob?.cancel()
        saveJob = scope.launch { delay(500); graph.projects.save(project) }
    }

    /** Saves at once, and waits for it. */
    suspend fun saveNow() {
        // The pending delayed save is dropped, since this one writes the same or newer state.
        saveJob?.cancel()
        saving = true; try { graph.projects.save(project) } finally { saving = false }
    }

    /** Drop or renumber whatever points past what is left. */
    private fun sanitizeSelection() {
        // This goes through the selection setter, so the scope pick and lane mode follow a
        // selection that was dropped.
        selection = when (val sel = selection) {
            is Selection.Lines -> {
                val kept = sel.indices.filter { it in project.captions.indices }.toSet()
                if (kept.isEmpty()) Selection.None else Selection.Lines(kept)
            }
            is Selection.Word -> if (project.transcript?.words?.any { it.id == sel.wordId } == true)
                sel else Selection.None
            is Selection.Clip -> {
                // A clip is found again by track.clipId first, and only by its old index when that
                // id is gone.
                val byId = track.clips.indexOfFirst { it.id == track.clipId }
                when {
                    byId >= 0 -> Selection.Clip(byId)
                    sel.index in track.clips.indices -> sel
                    else -> Selection.None
                }
            }
            else -> sel
        }
    }

    fun refreshLayers() = rebuildLayers()

    /** Redraws the preview after data the layers read outside the project changed. */
    fun bump() = rebuildLayers()

    /** Re-chunks caption [lines] (every line when empty) to [words] words a line (null: auto);
     *  [join] merges this step into the one before with the same key. */
    fun regroupCaptions(lines: List<Int>, words: Int?, join: Boolean) =
        edit("regroup", join) { com.rentaro.core.edit.CaptionGrouping.regroup(it, words, lines) }

    private fun rebuildLayers() {
        val planes = ProjectLayers.planes(context, project, outWidth, outHeight, false, maskPack)
        behindLayer.set(planes.behind)
        // Graphics show their selection handles only while paused.
        planes.front.forEach {
            if (it is GraphicsLayer) {
                // Read on each draw, so handles hide as soon as playback starts without a rebuild.
                it.settle = { if (playing) null else graphics.selectedId }
            }
        }
        captionLayer.set(LayerStack(planes.front))
        // A watermark is drawn only when exports are known not to be clean. Null, meaning unknown,
        // draws none.
        watermarkLayer.set(
            if (exportsClean == false) WatermarkRenderer(outWidth, outHeight) else null
        )
        aiEdit.refresh()
    }

    // --- Playback ----------------------------------------------------

    fun scrubbing(on: Boolean) {
        if (on != scrubbingNow) {
            scrubbingNow = on
            scrubModeRequest?.invoke(on)
        }
    }
    fun seek(ms: Long) {
        // Clamped to the output: with 30,000 ms out, seek(45,000) lands at 30,000 and seek(-5) at
        // 0.
        positionMs = ms.coerceIn(0L, outDurationMs)
        seekRequest?.invoke(positionMs)
    }

    fun togglePlay() {
        playPauseRequest?.invoke()
    }
    fun tapTool(t: Tool) {
        // With the list docked and no tool open, Captions only moves focus.
        if (t == Tool.CAPTIONS && openTool == null && captionsDocked) {
            listFocus = !listFocus; return
        }
        listFocus = false
        when (t) {
            Tool.POSITION           -> { openTool = null; mode = Mode.POSITION }
            Tool.MOVE_VIDEO         -> {
                // The project is kept as it was before the move starts.
                openTool = null; track.moveStart = project
                mode = Mode.MOVE_VIDEO
            }
            else                    -> openTool = if (openTool == t) null else t
        }
    }

    // --- Selection ---------------------------------------------------

    fun clearSelection() { selection = Selection.None }

    /** Selecting a line seeks to its start on the output timeline. */
    fun selectLine(i: Int, seek: Boolean = true) {
        selection = Selection.Lines(setOf(i))
        if (seek) lines.getOrNull(i)?.let {
            // When the start has no output time, the playhead stays where it is.
            val m = track.outMs(it.startMs).takeIf { m -> m != null } ?: positionMs
            seek(m)
        }
    }

    /** The check box: adds or removes a line. Empty clears the selection. */
    fun toggleLineInSelection(i: Int) {
        val cur = (selection as? Selection.Lines)?.indices ?: emptySet()
        val next = if (i in cur) cur - i else cur + i
        selection = if (next.isEmpty()) Selection.None else Selection.Lines(next)
    }

    fun selectWord(id: String, seek: Boolean = true) {
        selection = Selection.Word(id)
        if (seek) project.transcript?.words?.firstOrNull { it.id == id }?.let {
            val m = track.outMs(it.startMs).takeIf { m -> m != null } ?: positionMs
            seek(m)
        }
    }

    fun selectedWord(): TWord? {
        val id = (selection as? Selection.Word)?.wordId ?: return null
        return project.transcript?.words?.firstOrNull { it.id == id }
    }

    fun selectedLines(): List<Int> = (selection as? Selection.Lines)?.indices?.sorted().orEmpty()

    fun deleteSelection() {
        when (val sel = selection) {
            is Selection.Lines -> edit {
                // Deleted from the highest index down, so earlier indices stay valid. For {1, 3},
                // deleting 3 first leaves 1 where it was. Going upward would shift 3 to 2.
                sel.indices.sortedDescending().fold(it) { p, i -> CaptionEdits.deleteLine(p, i) }
            }
            is Selection.Word -> edit { TimelineEdits.deleteWord(it, sel.wordId) }
            else -> Unit
        }
        // Cleared even when nothing was deletable, for example a clip selection.
        selection = Selection.None
    }

    /** Split at the source time under the playhead. */
    fun splitAtPlayhead() = edit { TimelineEdits.splitAt(it, track.srcMs()) }

    fun addWordAtPlayhead() = edit { TimelineEdits.addWordAt(it, track.srcMs()) }

    fun addCaptionAtEnd() = edit { AddCaption.atEnd(it) }

    fun mapSelectedWord(f: (TWord) -> TWord) {
        val id = (selection as? Selection.Word)?.wordId ?: return
        edit { TimelineEdits.mapWord(it, id, f) }
    }

    // --- Styles clipboard --------------------------------------------

    /** The styles tab's copy button: the selected caption, or the caption
     *  holding the selected word. */
    fun copyStyle() {
        // With several captions selected, the lowest index is copied.
        val line = selectedLines().firstOrNull()
            ?: (selection as? Selection.Word)?.wordId
                ?.let { w -> project.captions.indexOfFirst { w in it.wordIds } }
                ?.takeIf { it >= 0 }
            ?: return
        copyCaptionStyle(line)
        setClipNote("copy", 1)
    }

    /** The styles tab's paste button: onto the selected captions. */
    fun pasteStyle() {
        // Captions with no style key are skipped. The note counts the keys pasted.
        val keys = selectedLines().mapNotNull { StyleEdits.keyOf(project, it) }
        val n = pasteOnCaptions(keys)
        if (n > 0) setClipNote("paste", n)
    }

    /** Copy a caption's own style override. */
    fun copyCaptionStyle(i: Int) {
        val key = StyleEdits.keyOf(project, i) ?: return
        val sl = project.style.lines[key]
        styleClip = StyleClipboard.copyCaption(project.style, sl, StyleClipboard.captionLabel(i),
            StyleMath.TITLE_SIZE.contains(project.style.templateId))
    }

    /** Paste the clipboard onto the given caption keys, in one edit.
     *  Returns how many; 0 when the clipboard or the keys are empty. */
    fun pasteOnCaptions(keys: List<String>): Int {
        val clip = styleClip ?: return 0
        if (keys.isEmpty()) return 0
        // All keys change in one edit, so a single undo reverts the paste.
        edit { StyleClipboard.pasteOnCaptions(it, keys, clip) }
        return keys.size
    }

    /** Copy a word's look. */
    fun copyWordStyle(id: String) {
        val word = project.transcript?.words?.firstOrNull { it.id == id } ?: return
        styleClip = StyleClipboard.copyWord(word, project.style.words[id])
    }

    fun pasteWordStyle(id: String) {
        val clip = styleClip ?: return
        edit { StyleClipboard.pasteOnWord(it, id, clip) }
    }

    /** The clip note, gone in 1.8 s unless a newer one replaced it. */
    private fun setClipNote(kind: String, n: Int) {
        val note = kind to n
        clipNote = note
        // Compared by identity: a newer note equal to this one, such as a second ("copy", 1), is a
        // different Pair and is not cleared by this older timer.
        scope.launch { delay(1800); if (clipNote === note) clipNote = null }
    }

    fun showToast(text: String, error: Boolean = false, busy: Boolean = false,
                  holdMs: Long? = null) {
        toastNote = ToastNote(text, error, busy, holdMs)
    }
    /** Apply a fresh transcription, outside undo. */
    fun setTranscribed(p: Project) = set(AutoCuts.settle(p))

    /** Ask the server again. True when exports come out watermark-free. */
    suspend fun refreshEntitlement(): Boolean {
        plan = runCatching { graph.account.plan() }.getOrDefault(AccountRepository.FREE)
        val e = graph.account.entitlement(project)
        reexportNotice = e.reexportNotice
        exportsClean = if (e.known) e.watermarkFree else exportsClean
        rebuildLayers()
        // True only when the answer is known to be watermark-free. Unknown counts as false.
        return exportsClean == true
    }

    // --- Realign -----------------------------------------------------

    /** Indices of the captions whose words are unverified. */
    fun unverifiedLines(): List<Int> = lines
        .mapIndexedNotNull { i, l -> i.takeIf { RealignPlan.unverifiedCaption(l.words) } }

    /**
     * Realigns the unverified captions once the project has captions and
     * no realign is running.
     */
    fun queueAutoRealign() {
        // Several calls in a row realign once. Each waits for the same condition, the first to run
        // clears the flag, and the rest stop at the check below.
        pendingAutoAlign = true
        scope.launch {
            snapshotFlow { pendingAutoAlign && realigning.isEmpty() && project.captions.isNotEmpty() }
                .first { it }
            // Reading the flag again makes every coroutine after the first one stop here.
            if (!pendingAutoAlign) return@launch
            val amber = unverifiedLines()
            pendingAutoAlign = false
            graph.realigner.log?.invoke(
                "auto realign: " + if (amber.isEmpty()) "no amber caption"
                else "captions " + amber.map { it + 1 }
            )
            if (amber.isNotEmpty()) {
                realign(amber)
            }
        }
    }

    /** Re-times the words of the given captions against the source audio. */
    fun realign(indices: List<Int>) {
        // Only one realign runs at a time. A call made while one is running is dropped, not
        // queued.
        if (indices.isEmpty() || realigning.isNotEmpty()) return
        val words = project.transcript?.words ?: return
        val byId = words.associateBy { it.id }
        // Repeated indices count once. A caption none of whose words are in the transcript is
        // skipped.
        val groups = indices.distinct().mapNotNull { i ->
            project.resolvedLines().getOrNull(i)?.words
                ?.mapNotNull { byId[it.id] }
                ?.takeIf { it.isNotEmpty() }
                ?.let { i to it }
        }
        if (groups.isEmpty()) return
        // Set before launching, so a second call in the same frame already sees a realign running.
        realigning = groups.map { it.first }.toSet()
        scope.launch {
            try {
                // The total is the project duration when it is positive, otherwise the last word's
                // end, and 0 for an empty transcript.
                val total = project.durationMs.takeIf { it > 0L }
                    ?: words.maxOfOrNull { it.endMs }
                    ?: 0L
                val regions = RealignPlan.regions(
                    groups.map { (_, ws) -> RealignPlan.MsRange(ws.first().startMs, ws.last().endMs) },
                    words, total)
                if (regions.isEmpty()) return@launch
                val source = File(project.sourcePath)
                val result = runCatching {
                    graph.realigner.realignRegions(source, source.parentFile!!, regions)
                }
                result.exceptionOrNull()?.let {
                    // Cancellation is rethrown so the job stops. Any other failure is only logged
                    // and leaves the captions unchanged.
                    if (it is CancellationException) throw it
                    Log.w("ClipoRealign", "realign failed", it)
                }
                val outcome = result.getOrNull() ?: return@launch
                // Captions whose every word got a new timing.
                val whole = groups.count { (_, ws) -> ws.all { it.id in outcome.timing } }
                if (outcome.timing.isNotEmpty()) {
                    // Timings come in as one undoable edit on the current project, so edits made
                    // during the realign are kept. The outage flag below is set outside undo.
                    edit { p ->
                        val t = p.transcript ?: return@edit p
                        p.copy(transcript = t.copy(words = RealignPlan.splice(t.words, outcome.timing)))
                    }
                }
                project.transcript?.let { t ->
                    if (t.timingOutage != outcome.outage) {
                        set(project.copy(transcript = t.copy(timingOutage = outcome.outage)))
                    }
                }
                if (TouchDemo.log) {
                    Log.i("ClipoTouch", "realigned $whole of ${indices.size}")
                }
                graph.realigner.log?.invoke(
                    "realign: " + regions.size + " windows " +
                        regions.joinToString { "${it.range.t0}-${it.range.t1}:${it.words.size}w" } +
                        ", sources " + outcome.sources.joinToString { "${it.first}:${it.second}" } +
                        ", " + outcome.timing.size + " words re-timed, " + whole + " of " + groups.size +
                        " picked captions whole, outage=" + outcome.outage
                )
            } finally {
                // This runs on failure and cancellation too. Emptying the set can release a
                // waiting auto realign.
                realigning = emptySet()
            }
        }
    }

    // --- Cut-out -----------------------------------------------------

    sealed interface Cutout {
        data class Making(val progress: Float, val label: String,
            val where: String = "cloud",
            /** Seconds the server expects to take, when it says. */
            val etaS: Int? = null) : Cutout
        data object Ready : Cutout
        data class Waiting(val text: String) : Cutout
        data class Failed(val message: String, val canRetry: Boolean = true) : Cutout
        data object None : Cutout
    }

    var cutout: Cutout
        get() = cutoutState
        internal set(value) {
            // The start time is kept while Making follows Making, and restarts only when Making
            // begins after another state. It is null in every other state.
            cutoutSince = if (value is Cutout.Making) {
                (if (cutoutState is Cutout.Making) cutoutSince else null) ?: System.currentTimeMillis()
            } else null
            cutoutState = value
        }

    fun isBehind(i: Int): Boolean = lines.getOrNull(i)?.behind == true

    /** Puts the given captions behind the person, or back in front when
     *  all of them already are. */
    fun toggleBehind(indices: Collection<Int>) {
        // Captions are matched by their first word id. A caption with no words is left out, and
        // nothing is edited when none has a word.
        val heads = indices.mapNotNull { lines.getOrNull(it)?.words?.firstOrNull()?.id }.toSet()
        if (heads.isEmpty()) return
        // If any of them is in front, all go behind. Only when every one is already behind do they
        // all come back in front.
        val behind = indices.any { !isBehind(it) }
        edit { p ->
            p.copy(captions = p.captions.map { line ->
                if (line.wordIds.firstOrNull()?.let { it in heads } == true) line.copy(behind = behind) else line
            })
        }
        if (TouchDemo.log) {
            Log.i("ClipoTouch", "behind: captions ${indices.map { it + 1 }} -> " +
                if (behind) "behind" else "in front")
        }
        // The cut-out is needed only when captions go behind.
        if (behind) ensureCutout()
    }

    fun ensureCutout() {
        val ref = project.matte
        // A mask already on the phone is used as it is; a job still making one stops.
        val onPhone = ref?.packFile?.let { File(it) }
        // Only an existing, non-empty pack file counts as on the phone.
        if (onPhone != null && onPhone.exists() && onPhone.length() > 0) {
            cutoutJob?.takeIf { it.isActive }?.let { live ->
                cutoutJob = null; live.cancel()
                Log.i("ClipoMatte", "a cut-out is on the phone: the job still making one stopped")
            }
            // A pack already loaded is not read again.
            if (maskPack == null) loadPack(onPhone)
            return
        }
        // A cut-out already running is not started again.
        if (cutoutJob?.isActive == true) return
        cutoutJob = scope.launch {
            // Clips over 20 minutes are made on the device.
            if (project.durationMs > 20 * 60_000L) {
                return@launch makeOnDevice(null, true)
            }
            cutout = Cutout.Making(0f, "Getting the clip ready")
            val matte = graph.matte
            // The shown progress never goes backwards.
            var shown = 0f
            var jobNoted = false
            try {
                // A matte without a pack file is an unfinished cloud job, passed on to resume.
                val file = matte.make(project, ref?.takeIf { it.packFile == null }) { stage ->
                    val label = when (stage) {
                        is CloudMatte.Stage.Preparing -> "Getting the clip ready"
                        is CloudMatte.Stage.Uploading -> "Sending the clip"
                        is CloudMatte.Stage.Queued    -> "Waiting for a turn"
                        is CloudMatte.Stage.Server    -> "Finding you in each frame"
                        is CloudMatte.Stage.Loading   -> "Almost ready"
                        is CloudMatte.Stage.Retrying  -> "Trying again"
                    }
                    val etaS = when (stage) {
                        is CloudMatte.Stage.Queued    -> stage.etaS
                        is CloudMatte.Stage.Server    -> stage.etaS
                        is CloudMatte.Stage.Loading   -> stage.etaS
                        is CloudMatte.Stage.Retrying  -> stage.waitS
                        else                          -> null
                    }
                    val o = matte.overall(stage)
                    // A negative overall means no estimate, so the shown value stays. Otherwise it
                    // only rises: 0.4 followed by 0.3 keeps showing 0.4.
                    if (o >= 0f) shown = max(shown, o)
                    // These are read now, so the launch below shows this stage's values even if it
                    // runs after a later stage.
                    val on = shown; val jid = matte.startedJobId
                    scope.launch {
                        // The cloud job id is logged once per making, the first time it is known.
                        if (jid != null && !jobNoted) {
                            jobNoted = true
                            Log.i("ClipoMatte", "cloud job $jid")
                        }
                        cutout = Cutout.Making(on, label, etaS = etaS)
                    }
                }
                setMatte(file)
                loadPack(File(file.packFile!!))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ClipoMatte", "cut-out failed in the cloud", e)
                // A terminal cloud error goes straight to the device without the notice. Any other
                // error shows it for 1.2 s first.
                val terminal = CloudMatte.off(e)
                if (!terminal) {
                    cutout = Cutout.Waiting("The cloud could not make it, so this device is making it instead.")
                    // Gives the notice 1.2 s on screen before the device progress replaces it.
                    delay(1200)
                }
                makeOnDevice(e, terminal)
            }
        }
    }

    /**
     * Makes the cut-out on this device: when the clip is too long for the
     * cloud, or the cloud failed or is off.
     */
    private suspend fun makeOnDevice(cloudError: Throwable?, terminal: Boolean) {
        cutout = Cutout.Making(0f, "Finding you on this device", where = "device")
        try {
            val file = DeviceMatte(context).make(project) { f ->
                scope.launch {
                    cutout = Cutout.Making(f, "Finding you on this device", where = "device")
                }
            }
            setMatte(file)
            loadPack(File(file.packFile!!))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ClipoMatte", "cut-out failed on the device", e)
            // A missing person may be retried unless the cloud was off. A terminal failure cannot
            // be retried, and otherwise the cloud's reason is shown.
            val failure = when {
                e is DeviceMatte.NoPerson ->
                    Cutout.Failed("The person could not be found in this video.", canRetry = !terminal)
                terminal ->
                    Cutout.Failed("A cut-out cannot be made on this device right now.", canRetry = false)
                else ->
                    Cutout.Failed(CloudMatte.reason(cloudError?.message), canRetry = true)
            }
            cutout = failure
            toast = "The cut-out could not be made. ${failure.message}"
        }
    }

    internal fun setMatte(file: MatteRef) {
        // This writes project directly, because set() would copy the old matte back. So the matte
        // change makes no undo step and is not undone by undo.
        project = project.copy(matte = file)
        // Saved at once, not with the next edit.
        scope.launch { graph.projects.save(project) }
    }

    /** Read the saved mask off the main thread and put it on screen. */
    private fun loadPack(file: File) {
        scope.launch {
            val loaded = withContext(Dispatchers.IO) { openMaskPack(file) }
            // Clearing packFile makes the on-phone check in ensureCutout fail, so the next call
            // makes a new cut-out.
            if (loaded == null) {
                // Dropping the pack file lets the cut-out be made again.
                cutout = Cutout.Failed("The cut-out file is damaged. Turn Behind off and on to make it again.")
                setMatte(project.matte!!.copy(packFile = null))
                return@launch
            }
            // The previous pack is closed only after the new one has read successfully.
            val old = maskPack
            maskPack = loaded
            subject.current = FixedMask.of(loaded, project.cutoutFixes)
            old?.close()
            cutout = Cutout.Ready
            rebuildLayers()
        }
    }

    /** Puts a ready matte in place and loads it. */
    fun demoMatte(ref: MatteRef) {
        setMatte(ref)
        if (maskPack != null) ref.packFile?.let { File(it) }
            ?.takeIf { it.exists() && it.length() > 0 }?.let { loadPack(it) }
        ensureCutout()
    }

    fun cutoutPack(): MaskPack? = maskPack

    /** The person's fixes to the mask, kept outside undo and applied to
     *  the shown mask at once. */
    fun setCutoutFixes(list: List<CutoutStroke>) {
        // Written past set(), which would put the old fixes back. Like an edit, it restarts the
        // 500 ms save timer, so fixes made in a burst are saved once.
        project = project.copy(cutoutFixes = list)
        maskPack?.let { subject.current = FixedMask.of(it, list) }
        saveJob?.cancel()
        saveJob = scope.launch { delay(500); graph.projects.save(project) }
    }

    /** Lets the mask pack go. */
    fun releaseCutout() {
        // The subject lets go of the mask before the pack is closed.
        subject.current = null
        maskPack?.close()
        maskPack = null
    }

    /** Saves first, then hands the render to the export service. */
    suspend fun startExport(shortSide: Int) {
        // The project is fully saved before the service starts.
        saveNow()
        ExportService.start(context, project.id, shortSide, shared = true)
    }

    data class ToastNote(
        val text: String,
        val error: Boolean = false,
        val busy: Boolean = false,
        val holdMs: Long? = null,
    )

    /** The main-track cut (a segment's start, on the out axis) nearest [outMs]; [outMs] itself with no cuts. */
    fun snapToCutDrag(outMs: Double): Long =
        (track.segs.map { it.outA }.minByOrNull { kotlin.math.abs(it - outMs) } ?: outMs).roundToLong()

    /** Where own media [mediaId] can take the cut starting at [atOut]: the cut's length and the media's
     *  aspect, or null for an unknown or audio asset or no room left. */
    fun placeableMediaIn(mediaId: String, atOut: Long): Pair<Long, Float>? {
        val m = track.media(mediaId)?.takeIf { it.kind != com.rentaro.core.model.MediaKind.AUDIO } ?: return null
        val end = track.segs.map { it.outB }.firstOrNull { it > atOut + 1 } ?: return null
        val aspect = if (m.width > 0 && m.height > 0) m.width.toFloat() / m.height else if (outHeight > 0) outWidth.toFloat() / outHeight else 16f / 9f
        return (end.roundToLong() - atOut).takeIf { it >= 500L }?.let { it to aspect }
    }

    /** Places own media [mediaId] over the whole stage for [durationMs] from [atOut], one undoable step. */
    fun placeGeneratedMediaAt(mediaId: String, atOut: Long, durationMs: Long, aspect: Float) {
        val ov = com.rentaro.core.model.Overlay(id = com.rentaro.core.model.Ids.make("o"), mediaId = mediaId,
            startMs = atOut, durationMs = durationMs, x = 50f, y = 50f, w = 100f, aspect = aspect)
        track.editTimeline { it.copy(overlays = it.overlays + ov) }
    }

    companion object {
        /** The newest controller. */
        @Volatile
        var last: EditorController? = null
    }
}
