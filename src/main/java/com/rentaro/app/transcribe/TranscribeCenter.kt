/*
 * Runs one background job per project that produces a transcript and captions, and publishes each
 * job's state as an entry in a StateFlow map keyed by project id. start writes an EXTRACTING entry
 * and then launches a coroutine that either imports an attached subtitle file and aligns it, or
 * sends the video to speech-to-text. Both paths report progress by rewriting that entry, and both
 * mark emphasized and low-confidence words before building captions. On first preparation the
 * result is saved into the stored project, while a regenerate only hands it back in the entry.
 * Failures become ERROR entries, or DONE entries with a note on regenerate, and stay until consume
 * removes them.
 */
package com.rentaro.app.transcribe

import android.content.Context
import android.net.Uri
import android.util.Log
import com.rentaro.app.AppGraph
import com.rentaro.app.data.corrections.CorrectionsStore
import com.rentaro.core.align.RealignPlan
import com.rentaro.core.emphasis.Emphasis
import com.rentaro.core.model.LineBreaker
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import com.rentaro.core.srt.SubtitleImport
import com.rentaro.media.stt.RentaroTranscriber
import com.rentaro.media.stt.CueAligner
import com.rentaro.media.stt.SttConfig
import com.rentaro.media.stt.SttException
import com.rentaro.media.stt.SttOptions
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the background transcription jobs.
 *
 * Each job runs in an application-scoped coroutine and reports its
 * progress through [jobs].
 */
object TranscribeCenter {
    private const val TAG = "RentaroPrepare"

    /**
     * SupervisorJob keeps one project's failure from cancelling the scope and the other jobs, and
     * Dispatchers.Main.immediate makes job bodies, including the finally that edits running,
     * resume on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Entries outlive their coroutine: a DONE or ERROR entry stays readable until consume removes
     * it.
     */
    private val _jobs = MutableStateFlow<Map<String, TranscribeJob>>(emptyMap())
    val jobs: StateFlow<Map<String, TranscribeJob>> = _jobs

    /**
     * Holds the live coroutine per project id; an entry is added just before the job starts and
     * removed in its finally.
     */
    private val running = HashMap<String, Job>()

    fun job(id: String): TranscribeJob? = _jobs.value[id]
    /**
     * A missing entry counts as not busy, and so does a finished entry whose running flag is
     * false.
     */
    fun busy(id: String): Boolean = _jobs.value[id]?.running == true

    /** Acknowledge a completed or failed job. */
    fun consume(id: String) {
        // Also used on cancellation, so a cancelled job leaves no entry behind.
        _jobs.update { it - id }
    }

    private fun set(projectId: String, f: (TranscribeJob?) -> TranscribeJob) {
        // The read of the current entry and the write of its replacement happen inside one atomic
        // update; update may rerun f if another write races, so f should only build a value.
        _jobs.update { it + (projectId to f(it[projectId])) }
    }

    /**
     * Report a failure without running the transcription path at all.
     */
    fun fail(id: String, why: String) {
        set(id) { TranscribeJob(id, Phase.ERROR, null, why) }
    }

    /** Report a demo-mode transcription in any phase. Nothing touches the network. */
    fun demo(id: String, phase: Phase, percent: Int?, error: String? = null) {
        set(id) { TranscribeJob(id, phase, percent, error) }
    }

    /** Mark a demo job done with its finished project. Persists nothing. */
    fun demoDone(id: String, result: Project) {
        set(id) { TranscribeJob(id, Phase.DONE, 100, result = result) }
    }

    /** Mark a demo job done with its finished project and follow-up flags. Persists nothing. */
    fun demoDone(result: Project, regenerate: Boolean, autoAlign: Boolean) {
        set(result.id) {
            // Keys the entry by result.id, unlike the other demo calls, which take the id
            // separately.
            TranscribeJob(result.id, Phase.DONE, 100, regenerate = regenerate, result = result, autoAlign = autoAlign)
        }
    }

    fun start(
        context: Context,
        graph: AppGraph,
        project: Project,
        config: PrepareConfig,
        regenerate: Boolean = false,
    ) {
        // A second start while the entry reports running returns silently; a leftover DONE or
        // ERROR entry does not block and is overwritten below.
        if (busy(project.id)) return
        val app = context.applicationContext

        set(project.id) {
            // Replaces any earlier entry whole, dropping an old result, error or notes; percent
            // stays null until progress arrives.
            TranscribeJob(project.id, Phase.EXTRACTING, null, regenerate = regenerate)
        }

        // Started only once stored, so the finally below always finds its entry to remove.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // A subtitle file the user attached, imported instead of
                // transcribing. Applies to the initial prep only; a regenerate
                // transcribes again.
                var translated = false
                val subs = config.subtitles
                // The subtitle path is taken only when a file is attached and this is not a
                // regenerate; with regenerate = true, an attached file is ignored and
                // speech-to-text runs.
                val transcribed = if (subs != null && !regenerate) {
                    fromSubtitles(app, graph, project, subs)
                } else {
                    transcribe(app, graph, project, config) { translated = it }
                }
                // Re-read the stored project so only the transcript and captions are replaced.
                val result = if (!regenerate) {
                    // Falls back to the passed-in project if the store returns none; the value
                    // save returns is what the job publishes.
                    val current = graph.projects.get(project.id) ?: project
                    graph.projects.save(
                        current.copy(transcript = transcribed.transcript, captions = transcribed.captions),
                    )
                } else {
                    // A regenerated project is not saved here, so whoever reads the DONE entry
                    // decides whether to keep it.
                    transcribed
                }
                set(project.id) {
                    // Assumes the entry written before launch is still present; copy keeps the
                    // regenerate flag set at start.
                    it!!.copy(
                        phase = Phase.DONE,
                        percent = 100,
                        result = result,
                        autoAlign = autoAlignAfter(config, regenerate, translated),
                    )
                }
            } catch (e: CancellationException) {
                // On the JVM, kotlinx.coroutines' CancellationException is this same class, so a
                // cancelled job lands here, drops its entry and rethrows so the coroutine ends as
                // cancelled.
                consume(project.id)
                throw e
            } catch (e: SttException) {
                Log.w(TAG, "transcription failed: ${e.kind}", e)
                // On regenerate, quota, auth and blocked errors keep their own
                // message; every other kind becomes a service message. The
                // captions stay as they were.
                val message = e.message ?: "Something went wrong."
                set(project.id) {
                    // Example: a regenerate failing with QUOTA gives DONE, no result, quotaNote
                    // set to the message, and a note of the message plus "Your captions are
                    // unchanged."; a first preparation failing with QUOTA gives ERROR with both
                    // error and quotaNote set.
                    if (regenerate) {
                        val notice = when (e.kind) {
                            SttException.Kind.QUOTA,
                            SttException.Kind.AUTH,
                            SttException.Kind.BLOCKED,
                            -> "$message Your captions are unchanged."
                            else -> "Sarvam couldn’t transcribe this video right now. Your captions are unchanged; try again in a minute."
                        }
                        it!!.copy(
                            phase = Phase.DONE,
                            result = null,
                            quotaNote = message.takeIf { e.kind == SttException.Kind.QUOTA },
                            note = notice,
                        )
                    } else if (e.kind == SttException.Kind.QUOTA) {
                        it!!.copy(
                            phase = Phase.ERROR,
                            error = "$message Your video is untouched.",
                            quotaNote = message,
                        )
                    } else {
                        it!!.copy(phase = Phase.ERROR, error = message)
                    }
                }
            } catch (e: Exception) {
                // Also catches the IllegalStateException from an empty subtitle import, whose
                // message is shown as the error on first preparation.
                Log.w(TAG, "transcription failed", e)
                set(project.id) {
                    if (regenerate) {
                        it!!.copy(
                            phase = Phase.DONE,
                            result = null,
                            note = "Sarvam couldn’t transcribe this video right now. Your captions are unchanged; try again in a minute.",
                        )
                    } else {
                        it!!.copy(phase = Phase.ERROR, error = e.message ?: "Something went wrong.")
                    }
                }
            } finally {
                // Runs after success, failure and cancellation alike; a failing credit refresh is
                // swallowed so it cannot replace the job's outcome.
                running.remove(project.id)
                // Refresh the credit balance after every attempt, whatever the outcome.
                runCatching { graph.credits.refresh() }
            }
        }
        // Stored before start because the job is lazy, so the finally's remove always follows this
        // put.
        running[project.id] = job
        job.start()
    }

    /**
     * True only when the words came from speech-to-text and RealignPlan agrees for this script and
     * translation flag; a first preparation from subtitles always yields false.
     */
    fun autoAlignAfter(config: PrepareConfig, regenerate: Boolean, translated: Boolean): Boolean =
        (config.subtitles == null || regenerate) &&
            RealignPlan.autoRealignAfterTranscription(config.script, translated)

    private suspend fun transcribe(
        app: Context,
        graph: AppGraph,
        project: Project,
        config: PrepareConfig,
        onTranslated: (Boolean) -> Unit = {},
    ): Project {
        // The learned lead bias is read once per run, and the token lambda lets the transcriber
        // fetch an access token when it needs one.
        val stt = RentaroTranscriber(app, SttConfig(leadBiasMs = graph.corrections.leadBiasMs())) { graph.auth.accessToken() }
        val uri = Uri.fromFile(File(project.sourcePath))
        // An empty language code is passed as null.
        val options = SttOptions(
            config.languageCode.ifEmpty { null },
            config.script,
        )

        val result = stt.transcribeDetailed(uri, options) { p ->
            set(project.id) { j ->
                val base = j ?: TranscribeJob(project.id, Phase.EXTRACTING)
                // Splits the transcriber's 0 to 1 progress into phases: p = 0.5 gives TRANSCRIBING
                // at (0.25 / 0.55) * 100 = 45%, and p = 0.9 gives ALIGNING at 50%; the extraction
                // stage shows no percent.
                when {
                    p < 0.25f -> base.copy(phase = Phase.EXTRACTING, percent = null)
                    p < 0.8f -> base.copy(
                        phase = Phase.TRANSCRIBING,
                        percent = (((p - 0.25f) / 0.55f) * 100).toInt().coerceIn(0, 100),
                    )
                    else -> base.copy(
                        phase = Phase.ALIGNING,
                        percent = (((p - 0.8f) / 0.2f) * 100).toInt().coerceIn(0, 100),
                    )
                }
            }
        }
        // Written back through the callback so start can pass it to autoAlignAfter.
        onTranslated(result.convertedFromHinglish)

        val transcript = result.transcript
        // The detected language wins; if both it and the configured code are empty, the
        // corrections scope uses "auto".
        val lang = transcript.languageCode ?: config.languageCode
        val scope = CorrectionsStore.scope(config.writingSystem, lang.ifEmpty { "auto" })
        // Learned spelling fixes apply before emphasis, so emphasis is picked on the corrected
        // text.
        val learned = graph.corrections.applyLearnedSpelling(transcript.words, scope)
        val emphasized = mark(learned).map { word ->
            if (word.id in result.lowConfidenceIds) word.copy(unverified = true) else word
        }

        // Captions are rebuilt from the final words at the project's words-per-line setting, so
        // every correction and flag reaches the caption lines.
        return project.copy(
            transcript = transcript.copy(words = emphasized, timingOutage = result.vadWindowsServiceOutage),
            captions = LineBreaker.lines(emphasized, project.style.wordsPerLine),
        )
    }

    /**
     * Import a .srt/.vtt the user attached: their timing and their words, no
     * transcription. Alignment progress reports through the same job the
     * transcribe path uses.
     */
    private suspend fun fromSubtitles(
        app: Context,
        graph: AppGraph,
        project: Project,
        subs: SubtitleAttachment,
    ): Project {
        // Cues are read against the video duration; when no words survive, the throw ends the job
        // with this message.
        val imported = SubtitleImport.read(subs.text, project.durationMs)
        if (imported.words.isEmpty()) {
            throw IllegalStateException(
                "We couldn’t find any captions in that subtitle file that fall inside this video. Pick another .srt or .vtt file.",
            )
        }
        // Log what was imported; see `adb logcat -s RentaroSubs`.
        Log.i(
            "RentaroSubs",
            "use my subtitles: ${imported.cues.size} cues, ${imported.words.size} words: " +
                imported.words.take(12).joinToString(" ") { it.text },
        )

        val aligner = CueAligner(app, { graph.auth.accessToken() })
        val uri = Uri.fromFile(File(project.sourcePath))
        val cues = imported.cues.map {
            CueAligner.CueSpan(it.startMs, it.endMs)
        }

        // Here extraction is the first 30% of progress: p = 0.65 gives ALIGNING at (0.35 / 0.7) *
        // 100 = 50%.
        val aligned = aligner.align(uri, imported.words, imported.cueOf, cues) { p ->
            set(project.id) { j ->
                val base = j ?: TranscribeJob(project.id, Phase.EXTRACTING)
                if (p < 0.3f) base.copy(phase = Phase.EXTRACTING, percent = null)
                else base.copy(phase = Phase.ALIGNING, percent = (((p - 0.3f) / 0.7f) * 100).toInt().coerceIn(0, 100))
            }
        }

        // The imported lines are used as the captions as they are.
        val emphasized = mark(aligned.words).map { word ->
            if (word.id in aligned.lowConfidenceIds) word.copy(unverified = true) else word
        }
        // Unlike the transcribe path, captions are the imported lines, so wordsPerLine is not
        // applied.
        return project.copy(
            transcript = Transcript(emphasized, null),
            captions = imported.lines,
        )
    }

    /** Flags the words [Emphasis] picks as emphasized. */
    private fun mark(words: List<TWord>): List<TWord> {
        // Emphasis returns positions in the text list; turning them into a set keeps the per-word
        // lookup cheap, and each position matches the word at the same index.
        val marked = Emphasis.indices(words.map { it.text }).toSet()
        return words.mapIndexed { i, w -> if (i in marked) w.copy(emphasis = true) else w }
    }
}
