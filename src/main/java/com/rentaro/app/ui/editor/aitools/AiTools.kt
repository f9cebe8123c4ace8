package com.rentaro.app.ui.editor.aitools

import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Inspector
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.Tool
import com.rentaro.core.audio.SoundSteps
import com.rentaro.core.edit.AutoCuts
import com.rentaro.core.edit.ShotChanges
import com.rentaro.core.edit.TranslateEdits
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.AudioItems
import com.rentaro.core.model.ClipLink
import com.rentaro.core.model.Ids
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Sfx
import com.rentaro.core.model.SoundChain
import com.rentaro.core.model.SoundStep
import com.rentaro.core.sfx.AutoSfx
import com.rentaro.render.audio.SoundChains
import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.math.floor
import kotlin.math.roundToLong

// State and actions behind the AI Tools panel.
class AiTools(
    val ctl: EditorController,
    private val scope: CoroutineScope,
) {
    var busy by mutableStateOf<Busy?>(null)
        internal set
    var message by mutableStateOf<Msg?>(null)
        internal set
    @Volatile
    var progress: Float = 0f
    var query by mutableStateOf("")
    /** The id of the open tool stage, or null when none is open. */
    var open by mutableStateOf<String?>(null)
    var scrollTo by mutableStateOf<String?>(null)
    var lang by mutableStateOf("English")

    private val targetState: State<MainClip?> = derivedStateOf {
        selected() ?: MainTrack.clipAtOut(ctl.track.clips, ctl.track.segs, ctl.positionMs.toDouble())?.clip
    }

    private val labelState: State<String> = derivedStateOf {
        if (selected() != null) return@derivedStateOf "the selected clip"
        val t = targetState.value ?: return@derivedStateOf "a clip"
        val i = ctl.track.clips.indexOfFirst { it.id == t.id } + 1
        "clip $i"
    }

    init {
        demo?.let { demo = null; scope.launch { runDemo(it) } }
    }

    /** Open a tool stage by id, clearing the search. */
    fun focus(id: String) {
        query = ""
        open = id
        scrollTo = id
        ctl.openTool = Tool.AI_TOOLS
    }

    /** A one-line outcome on the chip that ran. */
    fun say(id: String, text: String, error: Boolean = false) {
        message = Msg(id, text, error)
    }

    /** Run one on a coroutine and surface the outcome. One blocking job at a time. */
    fun job(id: String, block: suspend () -> String) {
        if (busy != null) return
        message = null
        progress = 0f
        busy = Busy(id)
        scope.launch {
            try {
                say(id, block())
            } catch (e: CancellationException) {
                say(id, "Stopped.")
                throw e
            } catch (e: AiToolError) {
                say(id, e.message!!, error = true)
            } catch (e: Exception) {
                Log.w("RentaroAiTools", "$id failed", e)
                say(id, e.message ?: "It did not work.", error = true)
            } finally {
                busy = null
            }
        }
    }

    /** The selected main-track clip, if the selection is a clip. */
    private fun selected(): MainClip? =
        (ctl.selection as? Selection.Clip)?.let { s ->
            (ctl.track.clips.firstOrNull { it.id == ctl.track.clipId }
                ?: ctl.track.clips.getOrNull(s.index))
        }

    /** The selected clip, or else the clip under the playhead. */
    fun target(): MainClip? = targetState.value

    /** The target as the user would point at it: its position on the main track. */
    fun targetLabel(): String = labelState.value

    /** Whether the clip plays a live video picture; a freeze frame does not. */
    fun isVideo(c: MainClip?): Boolean {
        c ?: return false
        if (c.freezeAt != null) return false
        if (c.mediaId == null) return File(ctl.project.sourcePath).exists()
        val m = ctl.track.media(c.mediaId) ?: return false
        return m.kind == MediaKind.VIDEO && File(m.path).exists()
    }

    /** The sound shown in the inspector, if an audio item is inspected. */
    fun audioItem(): AudioItem? {
        val audio = ctl.track.inspector as? Inspector.Audio ?: return null
        return ctl.project.timeline.audio.find { it.id == audio.id }
    }

    /** Why a chip cannot act, or null when it can. */
    fun needVideo(): String? = when {
        target() == null -> "Select a clip, or put the playhead on one"
        !isVideo(target()) -> "Works on a video clip"
        else -> null
    }

    /** A video, or a photo. */
    fun needPicture(): String? {
        val c = target() ?: return "Select a clip, or put the playhead on one"
        if (c.mediaId == null) {
            return if (File(ctl.project.sourcePath).exists()) null else "Works on a video or photo clip"
        }
        val m = ctl.track.media(c.mediaId)
        return if (m != null && m.kind != MediaKind.AUDIO && File(m.path).exists()) null
            else "Works on a video or photo clip"
    }

    /** The sound chain of the inspected sound, or of the target clip when no sound is inspected. */
    fun soundChain(): SoundChain? {
        audioItem()?.sound?.let { return it }
        return if (audioItem() == null) target()?.let { processedOf(it)?.sound ?: it.sound } else null
    }
    fun soundOn(tool: String): Boolean = soundChain()?.has(tool) == true

    /** Why a sound chip cannot act, or null when it can. */
    fun needSound(): String? = when {
        audioItem() == null && !isVideo(target()) -> "Select a sound or a video clip"
        else -> null
    }

    fun setPauseMode(m: String) { ctl.edit { p -> p.copy(tools = p.tools.copy(pauseMode = m)) } }
    fun setPauseMin(ms: Long) { ctl.edit("ai-pause-min") { p -> p.copy(tools = p.tools.copy(pauseMinMs = ms.coerceIn(100, 100_000))) } }
    fun flipFillers() { ctl.edit { p -> p.copy(tools = p.tools.copy(fillerCut = !p.tools.fillerCut)) } }
    fun flipRepeats() { ctl.edit { p -> p.copy(tools = p.tools.copy(repeatCut = !p.tools.repeatCut)) } }

    /** The total length the pause cuts currently remove. */
    fun pauseCutMs(): Long = AutoCuts.cutsFor(ctl.project).fold(0L) { s, c -> s + (c.b - c.a) }
    fun pauseNote(): String? {
        val t = ctl.project.tools
        val what = when (t.pauseMode) {
            "custom" -> "Over " + f1(t.pauseMinMs / 1000.0) + ""
            "tight" -> "Tight"
            "natural" -> "Natural"
            else -> return null
        }
        return what + "" + f1(pauseCutMs() / 1000.0) + ""
    }

    /**
     * Cut the target clip at the shot changes found in it.
     *
     * @param mode shot boundaries, or scene boundaries.
     */
    fun splitScenes(mode: ShotChanges.Mode) {
        val clip = target() ?: return
        val src = if (clip.mediaId == null) File(ctl.project.sourcePath)
            else File(ctl.track.media(clip.mediaId)?.path ?: return)
        job("split_scenes") {
            val frames = withContext(Dispatchers.Default) { framesOf(src, clip) }
            val cuts = withContext(Dispatchers.Default) { shotCuts(frames, clip, mode) }
            Log.i("RentaroAiTools", "split scenes: ${frames.size} frames, cuts at $cuts")
            if (cuts.isEmpty()) return@job "No scene transitions found"

            var splits = 0
            // Each split continues on the clip that starts at the cut.
            ctl.track.editClips { clips ->
                var cur = clips to clip.id
                for (ms in cuts.sorted()) {
                    val (list, id) = cur
                    if (id == null) break
                    val (next, nid) = MainTrack.splitClip(list, id, ms.toDouble())
                    if (nid == null) continue
                    splits++
                    cur = next to nid
                }
                cur.first
            }
            "Split into ${splits + 1} clips."
        }
    }

    /** The processed sound item linked to this clip, if it has one. */
    fun processedOf(c: MainClip): AudioItem? =
        ctl.project.timeline.audio.find { it.link?.clipId == c.id && it.processed != null }

    /**
     * Add one step to the sound chain of the inspected sound, or of the target
     * video clip. A clip's processed sound goes onto a linked audio item.
     */
    fun processSound(step: SoundStep) {
        val item = audioItem()
        val clip = if (item != null) null else target()?.takeIf { isVideo(it) }
        if (item == null && clip == null) {
            message = Msg(step.tool, "Select a sound or a video clip.", error = true)
            return
        }
        val (src, recorded) = SoundChains.sourceOf(ctl.project, item?.mediaId ?: clip?.mediaId)
            ?: run {
                message = Msg(step.tool, "This clip has no sound.", error = true)
                return
            }
        val (sourceInMs, sourceOutMs) = if (item != null)
            item.inMs to (item.inMs + (item.durationMs * item.speed).roundToLong())
            else (clip!!.inMs to clip.outMs)
        val sourceChain = item?.sound ?: clip?.let { processedOf(it)?.sound ?: it.sound }
        val steps = (sourceChain?.steps ?: emptyList()) + step
        val fromMs = minOf(sourceInMs, sourceChain?.fromMs ?: sourceInMs)
        val toMs = maxOf(sourceOutMs, sourceChain?.toMs ?: sourceOutMs)
        val chain = SoundChain(steps, fromMs, toMs)

        job(step.tool) {
            progress = 0.1f
            val made = withContext(Dispatchers.Default) {
                makeSound(src, recorded, chain)
            } ?: throw AiToolError("This clip has no sound.")
            Log.i("RentaroAiTools", "${step.tool} ${step.opt} -> ${made.name}")
            if (item != null) {
                ctl.track.patchAudio(item.id, "ai-sound-${System.nanoTime()}") {
                    it.copy(
                        label = "${it.label ?: "Sound"} (${SoundSteps.label(step)})",
                        sound = chain,
                        beforeLabel = if (it.sound == null) it.label else it.beforeLabel,
                    )
                }
            } else putProcessed(clip!!, step, chain)
            SoundSteps.doneMessage(step, item != null)
        }
    }

    /** Replace the clip's extracted and processed sound items with one processed item, and mute the clip. */
    private fun putProcessed(c: MainClip, step: SoundStep, chain: SoundChain?) {
        val span = ctl.track.spans()[c.id] ?: return
        val name = "${ctl.track.clipName(c)} (${SoundSteps.label(step)})"
        ctl.track.editTimeline("ai-sound-${System.nanoTime()}") { tl ->
            val prev = tl.audio.find { it.link?.clipId == c.id && it.processed != null }
            val outA = span.outA.toLong()
            val durMs = (span.outB - span.outA).toLong()
            val mediaId = c.mediaId ?: "main"
            val kept = tl.audio.filterNot {
                it.link?.clipId == c.id && (it.mediaId == mediaId || it.processed != null)
            }
            val item = AudioItem(
                Ids.make(""),
                c.mediaId ?: "main",
                outA,
                durMs,
                c.inMs,
                MainTrack.clipSpeed(c),
                row = AudioItems.freeRow(kept, outA, durMs),
                link = ClipLink(c.id, c.inMs),
                processed = prev?.processed?.let { "$it+${step.tool}" } ?: step.tool,
                beforeGain = prev?.beforeGain ?: c.gain,
                label = name, sound = chain,
            )
            tl.copy(
                clips = MainTrack.patch(MainTrack.clipsOrFull(tl.clips, ctl.project.durationMs), c.id) {
                    it.copy(sound = null, gain = 0f)
                },
                audio = kept + item,
            )
        }
    }

    /** Sound off: put back the sound that the processing replaced. */
    fun soundOff() {
        val item = audioItem()
        if (item != null) {
            val pr = item.processed?.let { item.link }
            if (pr != null) offClip(item) else if (item.sound != null) {
                ctl.track.patchAudio(item.id, "ai-sound-off-${System.nanoTime()}") {
                    it.copy(label = it.beforeLabel ?: it.label, sound = null, beforeLabel = null)
                }
            }
            return
        }
        val clip = target() ?: return
        processedOf(clip)?.let { offClip(it); return }
        if (clip.sound != null) {
            ctl.track.patchClip(clip.id, "ai-sound-off-${System.nanoTime()}") { it.copy(sound = null) }
        }
    }

    private fun offClip(pr: AudioItem) {
        val clipId = pr.link?.clipId ?: return
        ctl.track.editTimeline("ai-sound-off-${System.nanoTime()}") { tl ->
            tl.copy(
                clips = MainTrack.patch(MainTrack.clipsOrFull(tl.clips, ctl.project.durationMs), clipId) {
                    it.copy(gain = pr.beforeGain ?: 1f)
                },
                audio = tl.audio.filter { it.id != pr.id },
            )
        }
    }

    fun markBeats() {
        val item = audioItem()
        val clip = if (item != null) null else target()?.takeIf { isVideo(it) }
        if (item == null && clip == null) {
            message = Msg("beats", "Select a sound or a video clip.", error = true)
            return
        }
        val (src, recorded) = SoundChains.sourceOf(ctl.project, item?.mediaId ?: clip?.mediaId) ?: return
        val then = item?.sound ?: clip?.let { processedOf(it)?.sound ?: it.sound }
        val (sourceInMs, sourceOutMs) = if (item != null)
            item.inMs to (item.inMs + (item.durationMs * item.speed).roundToLong())
            else (clip!!.inMs to clip.outMs)
        job("beats") { markBeats(then, sourceInMs, src, recorded, sourceOutMs, item, clip) }
    }

    fun hasAutoSfx(): Boolean = ctl.project.timeline.sfx.any { it.auto }

    /** Place sound effects on the captions automatically, replacing earlier automatic ones. */
    fun autoSounds(intensity: String) {
        val p = ctl.project
        val transcript = p.transcript ?: return
        val words = transcript.words ?: return
        val dw = words.map {
            AutoSfx.DesignWord(it.id, it.text, it.startMs, it.endMs, it.emphasis, it.spot, it.color, it.scale)
        }
        val style = p.timeline.sfx.filterNot { it.auto }
        // Hit times of the hand-placed effects, for the automatic ones to avoid.
        val cuts = Sfx.resolve(style, words, 1f).map { it.hitMs }
        scope.launch {
            val gen = withContext(Dispatchers.Default) { freshSounds(dw, p, intensity, cuts) }
            ctl.track.editTimeline { tl -> tl.copy(sfx = Sfx.withAuto(tl.sfx, gen)) }
            ctl.track.soundId = null
        }
    }

    fun removeAutoSounds() {
        ctl.track.editTimeline { tl -> tl.copy(sfx = tl.sfx.filterNot { it.auto }) }
        ctl.track.soundId = null
    }

    /** Whether a regenerating transcription of this project is running. */
    fun transcribing(): Boolean {
        val job = TranscribeCenter.job(ctl.project.id) ?: return false
        return job.running && job.regenerate
    }

    /** Ask the host to transcribe the speech again. */
    fun transcribeAgain() {
        ctl.regenerateRequest?.invoke()
    }

    /**
     * Translate the captions into the chosen language, in groups of 80. Nothing
     * is written if the captions changed meanwhile.
     */
    fun translate() {
        val target = lang
        job("translate") {
            progress = 0.3f
            val texts = TranslateEdits.texts(ctl.project)
            val out = ArrayList<String>()
            for (from in texts.indices step 80)
                out += TranslateApi.translate(ctl.context, texts.subList(from, minOf(texts.size, from + 80)), target)
            if (TranslateEdits.texts(ctl.project) != texts) throw AiToolError("The captions changed while they were being translated. Try again.")
            ctl.edit { TranslateEdits.apply(it, out) }
            "Captions in $target. Undo brings the old ones back."
        }
    }

    /**
     * Run a comma-separated list of demo commands against the panel, logging
     * the state after each one.
     */
    private suspend fun runDemo(cmds: String) {
        delay(2500)
        for (line in cmds.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val w = line.split(*charArrayOf())
            Log.i("RentaroAiTools", "demo: $line")
            val was = message
            when (w[0]) {
                "focus" -> focus(w[1])
                "closesheet" -> ctl.openTool = null
                "query" -> query = w.getOrElse(1) { "" }
                "open" -> ctl.openTool = Tool.AI_TOOLS
                "close" -> open = null
                "scroll" -> scrollTo = w[1]
                "select" -> ctl.track.selectClip(ctl.track.clips.getOrNull(w[1].toInt())?.id)
                "seek" -> ctl.seek(w[1].toLong())
                "pauses" -> setPauseMode(w[1])
                "min" -> setPauseMin(w[1].toLong())
                "fillers" -> flipFillers()
                "beats" -> markBeats()
                "sound" -> processSound(SoundStep(w[1], w[2]))
                "soundoff" -> soundOff()
                "split" -> splitScenes(if (w[1] == "scene") ShotChanges.SCENE else ShotChanges.SHOT)
                "transcribe" -> transcribeAgain()
                // Answers every request with each text's words reversed.
                "faketranslate" -> TranslateApi.fake = { texts, _ ->
                    200 to buildJsonObject {
                        put("segments", JsonArray(texts.map {
                            JsonPrimitive(it.split(*charArrayOf()).reversed().joinToString(" "))
                        }))
                    }.toString()
                }
                "translate" -> { lang = w[1]; translate() }
                "wait" -> delay(w[1].toLong())
                "repeats" -> flipRepeats()
                "export" -> ctl.startExport(w.getOrNull(1)?.toInt() ?: 720)
                "undo" -> ctl.undo()
                "" -> autoSounds(w[1])
                "" -> removeAutoSounds()
            }
            // Let the command settle, then wait for any job it started.
            delay(400)
            while (busy != null) delay(100)
            val p = ctl.project
            val words = p.transcript?.words
            // Only a message set by this command is reported.
            val said = message?.takeIf { it !== was }
                ?.let { (if (it.error) "error: " else "") + it.text } ?: "-"
            Log.i("RentaroAiTools", "  -> $said | clips=${ctl.track.clips.size} " +
                "out=${ctl.outDurationMs}ms tools=${p.tools.copy(markers = emptyList())} " +
                "markers=${p.tools.markers.size} " +
                "sound=${target()?.sound?.processed}" + "" + p.timeline.sfx.count { it.auto } + "" +
                "${pauseCutMs()}ms " +
                "words=${words?.size} first='${words?.firstOrNull()?.text}'")
        }
        Log.i("RentaroAiTools", "demo: done")
    }

    class Busy(val id: String)
    class Msg(val id: String, val text: String, val error: Boolean)

    companion object {
        /** Demo commands for the next panel created; taken once. */
        @Volatile
        var demo: String? = null

        /** Chip labels mapped to the tool ids they open. */
        val CHIP_TOOLS = mapOf(
            "Stabilize" to "stabilize", "Remove flicker" to "flicker", "Reduce image noise" to "denoise",
            "Auto reframe" to "reframe", "Camera tracking" to "track", "AI movement" to "movement",
            "Chroma key" to "chroma", "Retouch" to "retouch", "Split scenes" to "split_scenes",
            "Enhance voice" to "enhance_voice", "Reduce noise" to "reduce_noise",
            "Normalize loudness" to "loudness", "Voice changer" to "voice", "Beat detection" to "beats",
        )

        fun f1(v: Double): String = String.format(Locale.US, "", v)

        /** A number as text: integral when integral, never a trailing `.0`. */
        fun num(v: Double): String =
            if (v == floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
    }
}
