package com.rentaro.media.stt

import com.rentaro.core.model.Script
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import com.rentaro.media.audio.SpeechRegion
import com.rentaro.media.audio.wav
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Turns extracted audio into a [SttReport]: the audio is cut into chunks that are transcribed
 * in parallel, the merged transcript is aligned back onto speech windows ([Alignment],
 * [AlignChain]), and the timed words are optionally converted to roman or English script.
 */
class SttPipeline(
    private val transport: SttTransport,
    private val config: SttConfig,
    private val random: Random = Random.Default,
    private val log: (String) -> Unit = {},
    /** Injectable delay used by the retry backoff. */
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    /** Outcome of one chunk: ASR hit, silent chunk, or a failed request. */
    sealed interface Outcome {
        data class Text(val hit: SttProtocol.SttHit) : Outcome

        /** Silent chunk (HTTP 200 with an empty transcript, a 422, or no attempts configured). */
        data object Empty : Outcome

        /** Request failed: HTTP status (0 for a network error) and the server's error code, if any. */
        data class Failed(val status: Int, val code: String?) : Outcome
    }

    /**
     * Run the full pipeline from extracted audio to a finished report.
     *
     * @param audio   Extracted mono PCM with its speech regions and gain.
     * @param options Language / script options for this run.
     * @param deviceFp Device id sent with every chunk request.
     * @param progress Progress reporter, reported up to 1 at the end of the run.
     *
     * Throws [SttException] on quota, device block, auth, or when no speech could be transcribed.
     */
    internal suspend fun run(
        audio: ExtractedAudio,
        options: SttOptions,
        deviceFp: String,
        progress: Progress,
    ): SttReport {
        // Fall back to the PCM length (16 kHz samples) when no positive duration is known.
        val durMs = audio.durationMs.takeIf { it > 0 } ?: (audio.pcm.sampleCount * 1_000L / 16_000L)
        // Empty PCM stops the run before chunks are planned or any request is sent.
        if (audio.pcm.sampleCount == 0L) {
            throw SttException(SttException.Kind.NO_SPEECH, NO_AUDIBLE_SPEECH)
        }
        val chunks = SttProtocol.planChunks(
            totalSamples = audio.pcm.sampleCount,
            durationMs = durMs,
            chunkSec = config.chunkSeconds,
        )
        // E.g. 30 chunk seconds gives 30000 ms.
        val chunkMs = config.chunkSeconds * 1_000L

        // One job id covers every chunk of this run.
        val jobId = SttProtocol.newJobId()
        val jobSeconds = chunks.sumOf { it.meterSeconds }
        val lang = SttProtocol.normalizeLanguage(options.language)

        // Phase split: extraction ends at 0.25, speech-to-text runs 0.25→0.8, alignment
        // 0.8→convertEnd, and script conversion (when requested) the 0.95→1.0 tail.
        val convertEnd = if (options.script != Script.NATIVE) 0.95f else 1f
        val sttPhase = progress.phase(EXTRACT_END, STT_END)

        val outcomes = arrayOfNulls<Outcome>(chunks.size)
        val next = AtomicInteger(0)
        val done = AtomicInteger(0)
        // The same fields, including one jobId and the run's total metered seconds, go with every
        // chunk.
        val fields = listOf(
            "jobId" to jobId,
            "jobSeconds" to jobSeconds.toString(),
            "deviceFp" to deviceFp,
            "language" to lang,
        )
        coroutineScope {
            (0 until minOf(config.concurrency, chunks.size)).map {
                async {
                    // Each worker takes the next unclaimed chunk until none remain.
                    while (true) {
                        // getAndIncrement hands each chunk index to exactly one worker. Slots are
                        // written by index, so outcomes keep chunk order whatever order the
                        // requests finish in.
                        val idx = next.getAndIncrement()
                        if (idx >= chunks.size) break
                        val chunk = chunks[idx]
                        // Each WAV is built inside the worker right before its request, so each
                        // worker holds only its current chunk's WAV.
                        val wav = audio.pcm.wav(chunk.startSample, chunk.sampleCount, audio.gain)
                        outcomes[idx] = transcribeChunk(chunk, wav, fields)
                        // Fraction of finished chunks, e.g. 3 of 12 reports 0.25 of the
                        // transcription phase.
                        sttPhase(done.incrementAndGet().toFloat() / chunks.size)
                    }
                }
            }.awaitAll()
        }
        // Every index below chunks.size was claimed and written before awaitAll returned.
        val results = outcomes.map { it!! }
        // Empty and Failed chunks become null here and "" in the transcripts below, so window
        // building stays index-aligned with chunks.
        val hits = results.map { (it as? Outcome.Text)?.hit }
        val failedIdx = results.indices.filter { results[it] is Outcome.Failed }

        // Build the alignment windows from the per-chunk transcripts.
        val windowsPhase = Alignment.buildWindows(
            chunks = chunks,
            chunkTranscripts = hits.map { it?.transcript ?: "" },
            chunkLenMs = chunkMs,
            durationMs = durMs,
            regions = audio.speechRegions,
        )
        // Takes the first chunk, in chunk order, with a non-empty code. The "hi" default below
        // only feeds script conversion; detectedLanguage stays null.
        val hinted = hits.firstNotNullOfOrNull { it?.languageCode?.takeIf { code -> code.isNotEmpty() } }
        val hintCode = hinted ?: "hi"
        // Thrown before any alignment request. emptyRunError reports failed requests ahead of a
        // plain no-speech error.
        if (windowsPhase.mergedTranscript.isEmpty()) throw emptyRunError(results, audio.speechRegions)

        val alignPhase = progress.phase(STT_END, convertEnd)
        val chain = AlignChain(
            transport = transport,
            config = config,
            chunks = chunks,
            speechRegions = audio.speechRegions,
            wavFor = { idxs -> wavForChunks(audio, chunks, idxs) },
            sttTimestamps = { ci -> hits.getOrNull(ci)?.timestamps.orEmpty() },
            random = random,
            log = log,
            sleep = sleep,
        )
        val results2 = chain.align(windowsPhase.windows) { doneWindows, total ->
            alignPhase(doneWindows.toFloat() / total)
        }
        // The outage flag is set only when at least one window fell back to VAD and the first
        // upstream status found counts as an outage.
        val vadWindows = results2.count { w -> w.source == "vad" }
        val upstream = results2.firstNotNullOfOrNull { w -> w.upstream }
        var words = Alignment.assembleWords(results2, audio.speechRegions, config.leadBiasMs)
        // isNotBlank is stricter than the isEmpty check above. A whitespace-only transcript skips
        // this fallback and ends at the no-speech throw below.
        if (words.isEmpty() && windowsPhase.mergedTranscript.isNotBlank()) {
            // Alignment came up empty but the transcript has text: spread it over the speech.
            log("[transcribe] alignment produced no words: transcript fallback")
            words = Alignment.transcriptToWordsOverSpeech(windowsPhase.mergedTranscript, audio.speechRegions, durMs)
        }
        var converted = false
        if (options.script != Script.NATIVE) {
            val convertPhase = progress.phase(convertEnd, 1f)
            val (converted2, converted3) = toScript(
                words = words,
                merged = windowsPhase.mergedTranscript,
                script = options.script,
                userLang = lang,
                languageCode = hintCode,
                durMs = durMs,
                phase = convertPhase,
            )
            words = converted2
            converted = converted3
        }
        // Checked after conversion. A failed conversion returns its input words, so this only
        // fires when alignment and the transcript fallback both gave nothing.
        if (words.isEmpty()) {
            throw SttException(SttException.Kind.NO_SPEECH, NO_TRANSCRIBED_SPEECH)
        }
        progress.report(1f)

        // Word ids are 1-based positions; low-confidence words are reported by id.
        val tokens = words.mapIndexed { i, w -> TWord((i + 1).toString(), w.text, w.startMs, w.endMs) }
        val transcript = Transcript(
            words = tokens,
            languageCode = when (options.script) {
                // English output is always labelled en-IN. Otherwise the user language wins, then
                // the detected code, and both empty gives null.
                Script.ENGLISH -> "en-IN"
                else -> lang.ifEmpty { hinted ?: "" }
            }.ifEmpty { null },
            script = options.script,
        )
        val lowConf = words.mapIndexedNotNull { i, w -> if (w.lowConfidence) (i + 1).toString() else null }.toSet()
        return SttReport(
            transcript = transcript,
            detectedLanguage = hinted,
            lowConfidenceIds = lowConf,
            windowSources = results2.map { w -> w.source },
            vadWindowsServiceOutage = vadWindows > 0 && AlignChain.isServiceOutage(upstream),
            failedChunks = failedIdx,
            totalChunks = chunks.size,
            durationMs = durMs,
            transcriptText = windowsPhase.mergedTranscript,
            convertedFromHinglish = converted,
        )
    }

    /**
     * Transcribe one chunk with backoff. The WAV is built by the caller (in memory, no tmp file).
     */
    internal suspend fun transcribeChunk(chunk: SttProtocol.Chunk, wav: ByteArray, formFields: List<Pair<String, String>>): Outcome {
        val file = FormFile(
            field = "file",
            fileName = "audio_${chunk.index}.wav",
            bytes = wav,
        )
        // With maxAttempts 3 this is 2, so attempts run 0..2. A maxAttempts of 0 or less sends no
        // request and treats the chunk as silent.
        val retries = config.maxAttempts - 1
        if (retries < 0) return Outcome.Empty
        for (attempt in 0..retries) {
            val result = try {
                transport.postForm(
                    url = config.sttUrl,
                    fields = formFields,
                    file = file,
                    timeoutMs = config.sttTimeoutMs,
                )
            } catch (e: IOException) {
                log("[chunk ${chunk.index}] STT network error (${e.message}), attempt ${attempt + 1}")
                // Status 0 marks a network error; emptyRunError relies on this to tell network
                // trouble from HTTP failures.
                if (attempt >= retries) return Outcome.Failed(status = 0, code = null)
                backoff(attempt)
                continue
            }
            if (result.ok) {
                val hit = SttProtocol.parseSttSuccess(result.body)
                if (hit == null) {
                    // A 2xx whose body cannot be parsed is retried like a transient error. On the
                    // last attempt it is reported as Failed with that 2xx status.
                    if (attempt >= retries) return Outcome.Failed(status = result.status, code = null)
                    backoff(attempt)
                    continue
                }
                // No usable speech in this chunk: silence, fine for a caption.
                return if (hit.transcript.isEmpty()) Outcome.Empty else Outcome.Text(hit)
            }
            // Quota, block and auth errors throw on the first response and are never retried. The
            // throw escapes the worker, so coroutineScope in run cancels the other workers and the
            // whole run fails.
            when (result.status) {
                402 -> {
                    val err = SttProtocol.parseError(result.body)
                    throw SttException(
                        kind = SttException.Kind.QUOTA,
                        message = humanOr(err.error, QUOTA_MESSAGE),
                        remainingSeconds = err.remainingSeconds,
                    )
                }
                403 -> {
                    val err = SttProtocol.parseError(result.body)
                    throw SttException(kind = SttException.Kind.BLOCKED, message = blockedMessage(err))
                }
                401 -> throw SttException(kind = SttException.Kind.AUTH, message = AUTH_MESSAGE)
            }
            // 429 and 5xx are retried with backoff while attempts remain.
            if ((result.status == 429 || result.status >= 500) && attempt < retries) {
                log("[chunk ${chunk.index}] STT ${result.status}, retry ${attempt + 1}/$retries")
                backoff(attempt)
                continue
            }
            // 422 means no speech in this chunk: not a failure.
            if (result.status == 422) return Outcome.Empty
            // Only the first 200 characters of the body are logged.
            log("[chunk ${chunk.index}] STT ${result.status}: ${result.body.take(200)}")
            return Outcome.Failed(status = result.status, code = SttProtocol.parseError(result.body).code)
        }
        return Outcome.Empty
    }

    /** Exponential backoff with jitter. */
    private suspend fun backoff(attempt: Int) {
        // Delay doubles per attempt with up to 400 ms jitter: attempt 0 waits 800–1199 ms, attempt
        // 1 waits 1600–1999 ms, attempt 2 waits 3200–3599 ms.
        sleep((1 shl attempt) * 800L + (random.nextDouble() * 400).toLong())
    }

    /**
     * Pick the reason the whole run returned no transcript: failed requests map to busy,
     * unavailable or network errors; otherwise it is a no-speech error.
     */
    private fun emptyRunError(results: List<Outcome>, regions: List<SpeechRegion>): SttException {
        val failed = results.filterIsInstance<Outcome.Failed>()
        if (failed.isNotEmpty()) {
            val code = failed.firstNotNullOfOrNull { it.code }
            return when {
                // Only the first non-null code among failed chunks, in chunk order, is checked
                // here.
                code == "stt_capacity" ->
                    SttException(
                        kind = SttException.Kind.BUSY,
                        message = "Our speech service is out of capacity right now. " +
                            "This is on us, not your video. We have been alerted; please try again in a few minutes.",
                    )
                code == "stt_busy" ->
                    SttException(
                        kind = SttException.Kind.BUSY,
                        message = "Our speech service is overloaded right now. This is on us, " +
                            "not your video. Please try again in a minute or two.",
                    )
                // Network errors have status 0 and never match here.
                failed.any { it.status == 429 || it.status >= 500 } ->
                    SttException(
                        kind = SttException.Kind.BUSY,
                        message = UNAVAILABLE_MESSAGE,
                    )
                // Any HTTP failure that is not a network error.
                failed.any { it.status != 0 } ->
                    SttException(
                        kind = SttException.Kind.OTHER,
                        message = UNAVAILABLE_MESSAGE,
                    )
                // Only network failures (status 0).
                else ->
                    SttException(
                        kind = SttException.Kind.NETWORK,
                        message = "Couldn’t reach Acme’s servers. Check your connection and try again.",
                    )
            }
        }
        // Reached only when no chunk failed, so every chunk came back silent.
        return SttException(
            kind = SttException.Kind.NO_SPEECH,
            // Speech regions were found but nothing was transcribed, versus no audible speech at all.
            message = if (regions.isNotEmpty()) NO_TRANSCRIBED_SPEECH else NO_AUDIBLE_SPEECH,
        )
    }

    /**
     * Convert the timed words to roman or English script by translating the transcript sentence
     * by sentence and mapping the result back onto the timings. Returns the words and whether the
     * translation was used; on failure the original words are kept (romanized locally for roman).
     */
    private suspend fun toScript(
        words: List<TimedWord>,
        merged: String,
        script: Script,
        userLang: String,
        languageCode: String,
        durMs: Long,
        phase: (Float) -> Unit,
    ): Pair<List<TimedWord>, Boolean> {
        val roman = script == Script.ROMAN
        val want = if (roman) "roman" else "english"
        // Without a user language, use a detected non-English code, else Hindi.
        val effectiveLang = userLang.ifEmpty {
            // E.g. "ta-IN" is kept, while "en-US" or "" falls back to "hi-IN".
            if (languageCode.isNotEmpty() && !languageCode.startsWith("en")) languageCode else "hi-IN"
        }
        try {
            val sentences = Remap.splitSentences(merged)
            var out = Remap.translateChunked(
                sentences,
                { chunk -> translateChunk(chunk, effectiveLang, want) },
                if (roman) Romanize::romanizeLocal else null,
                onProgress = { doneChunks, total -> phase(doneChunks.toFloat() / total) },
                sleep = sleep,
            )
            if (out != null && roman) out = Romanize.ensureRomanSegments(out)
            val joined = out?.joinToString(" ")?.trim() ?: ""
            // A null or all-blank translation falls through to the local path below, returning
            // false.
            if (out != null && joined.isNotEmpty()) {
                // Sentence-level mapping is tried first. If it gives null, remapTimings spreads
                // the joined text over the whole duration.
                val mapped = (
                    if (roman) Remap.mapTransliteratedWords(words, sentences, out)
                    else Remap.mapTranslatedWords(words, sentences, out)
                    ) ?: Remap.remapTimings(words, joined, durMs)
                Alignment.enforceNoOverlap(mapped)
                if (roman) {
                    // Remote romanization can still leave native-script words; these are romanized
                    // locally in place.
                    for (word in mapped) {
                        if (Romanize.hasNativeScript(word.text)) word.text = Romanize.romanizeLocal(word.text)
                    }
                }
                return mapped to true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("[translate] failed, using the offline romaniser: $e")
        }
        // On failure the input words are edited in place and returned, not copied.
        if (roman) {
            for (word in words) {
                if (Romanize.hasNativeScript(word.text)) word.text = Romanize.romanizeLocal(word.text)
            }
        }
        return words to false
    }

    /**
     * Translate one batch of sentences. English first tries the site endpoint and keeps its answer
     * only when every segment came back; otherwise the translate endpoint is used.
     */
    private suspend fun translateChunk(texts: List<String>, sourceLang: String, want: String): List<String>? {
        // Any failure other than cancellation yields null.
        suspend fun ask(body: String, key: String, url: String): List<String>? = try {
            val reply = transport.postJson(url, body, config.translateTimeoutMs)
            if (!reply.ok) {
                null
            } else {
                val array = SttProtocol.parseObject(reply.body)?.get(key) as? JsonArray
                // Non-string elements become "", so they still count toward the size check below.
                array?.map { (it as? JsonPrimitive)?.content ?: "" }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        val body = buildJsonObject {
            put("mode", "segments")
            put("texts", buildJsonArray { for (text in texts) add(JsonPrimitive(text)) })
            put("sourceLang", sourceLang)
            put("want", want)
            put("glossary", buildJsonArray {})
        }.toString()
        val key = if (want == "english") "segmentsEn" else "segmentsRoman"
        if (want == "english") {
            val site = ask(body, key, config.siteTranslateUrl)
            // The site answer is kept only if it has one segment per input text. Roman never asks
            // the site endpoint.
            if (site != null && site.size == texts.size) return site
        }
        return ask(body, key, config.translateUrl)
    }

    /** WAV of consecutive chunks, starting at the first index and spanning all their samples. */
    private fun wavForChunks(audio: ExtractedAudio, chunks: List<SttProtocol.Chunk>, idxs: List<Int>): ByteArray {
        // Assumes idxs is non-empty and consecutive; first() throws on an empty list.
        val first = chunks[idxs.first()]
        val total = idxs.sumOf { chunks[it].sampleCount }
        return audio.pcm.wav(first.startSample, total, audio.gain)
    }

    companion object {
        /** Transcription ends here; alignment follows up to [ALIGN_END]. */
        const val STT_END = 0.8f

        /** End of extraction; transcription starts here. */
        const val EXTRACT_END = 0.25f
        /**
         * Matches the 0.95f that run uses for convertEnd.
         */
        const val ALIGN_END = 0.95f
        const val QUOTA_MESSAGE = "You’ve used the caption minutes in your plan this month. Upgrade for more minutes."
        const val UNAVAILABLE_MESSAGE = "Transcription is temporarily unavailable. The service didn’t respond. Please wait a moment and try again."
        const val AUTH_MESSAGE = "Please sign in to transcribe your video. Your session may have expired."
        private const val DEVICE_MESSAGE = "Multiple accounts detected on the same device. Please use your primary account."

        /** Shown when no audible speech was found. */
        const val NO_AUDIBLE_SPEECH = "We couldn’t find any audible speech in this video. Check that it has an audio track with clear speech (not only background music), then try again."

        /** Shown when transcription produced no usable words. Names the supported language scope. */
        const val NO_TRANSCRIBED_SPEECH = "We couldn’t transcribe any speech from this video. If it’s in a language other than Indian languages or English, that isn’t supported yet; otherwise make sure the audio is clear speech (not mostly music or noise) and try again."

        /** Map a 403 error body to user-facing copy. */
        private fun blockedMessage(err: SttProtocol.ErrorBody): String {
            // A readable sentence in error is preferred; the device_multi_account code maps to
            // fixed copy in either field.
            val code = err.error ?: err.code
            return when (code) {
                "device_multi_account" -> DEVICE_MESSAGE
                else -> humanOr(err.error, DEVICE_MESSAGE)
            }
        }

        /**
         * Server sentences are shown as-is; blank errors and raw `snake_case` codes use the
         * fallback instead.
         */
        private fun humanOr(error: String?, fallback: String): String = if (error.isNullOrBlank() || error.matches(Regex("^[a-z0-9_]+$"))) fallback else error
    }

}
