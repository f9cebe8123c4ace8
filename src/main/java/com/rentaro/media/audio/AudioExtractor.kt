package com.rentaro.media.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.rentaro.media.stt.ExtractedAudio
import com.rentaro.media.stt.SttException
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Decodes the first audio track of a local video into **16 kHz mono PCM** in a work file, in a
 * single streaming pass over bounded buffers.
 *
 * ```
 * MediaExtractor → MediaCodec (compressed → PCM) → downmix → resample → sink
 * ```
 *
 *  - The sample rate, channel count and PCM encoding are read from the codec's *output* format,
 *    not assumed from the container.
 *  - If the audio starts later than the earliest sample in the file, the gap is filled with
 *    silence so the audio timeline matches the video timeline.
 *  - No audio track / undecodable audio → [SttException].
 */
class AudioExtractor(
    private val context: Context,
) {

    /**
     * Extracts audio from [source] into [workFile] (created/overwritten). [onProgress] reports
     * 0f–1f as the source is consumed. On ANY failure the partial [workFile] is deleted before the
     * exception propagates.
     */
    suspend fun extract(
        source: Uri,
        workFile: File,
        onProgress: (Float) -> Unit = {},
    ): ExtractedAudio = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        try {
            try {
                extractor.setDataSource(context, source, null)
            } catch (t: Exception) {
                // trim() drops the trailing space when the cause has no message.
                throw SttException(
                    SttException.Kind.OTHER,
                    "Couldn’t open this video. ${t.message.orEmpty()}".trim(),
                )
            }

            // Find the first audio track.
            var audioIndex = -1
            for (i in 0 until extractor.trackCount) {
                // Tracks without a MIME type are skipped.
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) { audioIndex = i; break }
            }
            if (audioIndex < 0) {
                throw SttException(
                    SttException.Kind.NO_SPEECH,
                    "This video has no sound track, so there is no speech to caption.",
                )
            }
            val format = extractor.getTrackFormat(audioIndex)
            // The search loop only picks a track whose MIME is present.
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else -1L

            // Audio that starts after the earliest sample in the file is padded with this much
            // silence, so caption times follow the video's timeline.
            val leadUs = audioLeadUs(source, audioIndex)

            extractor.selectTrack(audioIndex)
            var created: MediaCodec? = null
            val codec = try {
                MediaCodec.createDecoderByType(mime).also { created = it }.apply {
                    configure(format, null, null, 0)
                    start()
                }
            } catch (e: Exception) {
                created?.release()
                throw SttException(
                    SttException.Kind.OTHER,
                    "This video’s sound ($mime) can’t be decoded on this phone.",
                )
            }

            var sourceDesc = mime
            // use() closes the stream even on failure, before the outer catch deletes the file.
            val fileOut = try {
                FileOutputStream(workFile)
            } catch (e: Exception) {
                runCatching { codec.stop() }
                codec.release()
                throw e
            }
            val summary = BufferedOutputStream(fileOut, 64 * 1024).use { out ->
                val sink = Mono16kSink(out)
                // A decoder failure after some audio was decoded keeps what was decoded; a failure
                // before any output is still an error.
                sourceDesc = try {
                    decode(extractor, codec, sink, leadUs, durationUs, onProgress, mime)
                } catch (ce: CancellationException) {
                    // Cancellation must propagate.
                    throw ce
                } catch (t: Exception) {
                    // Nothing was written to the sink, so there is no partial audio to keep.
                    if (sink.samples == 0L) {
                        throw SttException(
                            SttException.Kind.OTHER,
                            "This video’s sound couldn’t be decoded on this phone.",
                        )
                    }
                    "$mime (decoding stopped early: ${t.javaClass.simpleName})"
                } finally {
                    // stop() can throw when the codec is in an error state; release() still runs.
                    runCatching { codec.stop() }
                    codec.release()
                }
                sink.finish()
            }
            onProgress(1f)
            // The reported duration is the longer of the decoded audio and the video's last frame.
            val audioMs = summary.samples * 1000L / OUT_RATE
            // When the end is unreadable, −1 / 1000 truncates to 0, so the decoded audio length
            // wins in maxOf.
            val videoEndMs = videoEndUs(source) / 1000L
            ExtractedAudio(
                FilePcmSource(workFile, summary.samples),
                summary.gain,
                summary.speechRegions,
                maxOf(audioMs, videoEndMs),
                "$sourceDesc lead=${leadUs}us samples=${summary.samples} gain=${summary.gain} " +
                    "peak=${summary.peak} videoEndMs=$videoEndMs",
            )
        } catch (e: Throwable) {
            // A partial work file must never survive a failed extraction.
            workFile.delete()
            throw e
        } finally {
            extractor.release()
        }
    }

    /** Pumps the codec until EOS: feeds input samples, drains decoded PCM into [sink]. Returns a
     * source-format description; throwing is handled by the caller. */
    private suspend fun decode(
        extractor: MediaExtractor,
        codec: MediaCodec,
        sink: Mono16kSink,
        leadUs: Long,
        durationUs: Long,
        onProgress: (Float) -> Unit,
        mime: String,
    ): String {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        var leadWritten = false
        // Output format state, read from the codec's output format.
        var resampler: MonoResampler? = null
        var srcRate = 0
        var channels = 0
        var encoding = AudioFormat.ENCODING_PCM_16BIT
        var mono = FloatArray(0)
        val emit = { out: FloatArray, n: Int -> sink.write(out, n) }

        var needFormat = true
        var stalls = 0
        while (!outputDone) {
            // Checked once per pump iteration; the resulting CancellationException is rethrown by
            // the caller.
            coroutineContext.ensureActive()

            // Feed every free input buffer; once input is exhausted, wait longer for output.
            var timeoutUs = TIMEOUT_US
            while (!inputDone) {
                val inIndex = codec.dequeueInputBuffer(0)
                if (inIndex < 0) {
                    // With no free input buffer, output is polled for just 1 ms so feeding resumes
                    // quickly; after input EOS the full TIMEOUT_US applies.
                    timeoutUs = 1_000L
                    break
                }
                val inBuf = codec.getInputBuffer(inIndex)!!
                val sampleSize = extractor.readSampleData(inBuf, 0)
                if (sampleSize < 0) {
                    codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputDone = true
                } else {
                    val pts = extractor.sampleTime
                    codec.queueInputBuffer(inIndex, 0, sampleSize, pts, 0)
                    if (durationUs > 0) {
                        // Progress is capped at 0.99 here; 1f is reported only after the sink
                        // finishes.
                        onProgress((pts.toDouble() / durationUs).toFloat().coerceIn(0f, 0.99f))
                    }
                    extractor.advance()
                }
            }

            val outIndex = codec.dequeueOutputBuffer(info, timeoutUs)
            when {
                // The new format is read from the next output buffer.
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    needFormat = true
                }
                outIndex >= 0 -> {
                    if (info.size > 0) {
                        // needFormat starts true, so the first buffer that carries data reads the
                        // format; empty buffers never trigger a read.
                        if (needFormat) {
                            val f = codec.getOutputFormat(outIndex)
                            val newSrcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            encoding = if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                f.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            } else {
                                AudioFormat.ENCODING_PCM_16BIT
                            }
                            // The resampler is kept only when the rate didn't change; otherwise
                            // the old one is flushed and a new one started.
                            if (resampler != null && newSrcRate != srcRate) {
                                // The old resampler's buffered tail is emitted at its own rate
                                // before it is replaced.
                                resampler.finish(emit)
                            }
                            if (resampler == null || newSrcRate != srcRate) {
                                resampler = MonoResampler(newSrcRate, OUT_RATE)
                            }
                            srcRate = newSrcRate
                            needFormat = false
                        }
                        // Prepend the lead silence exactly once, before any audio.
                        if (!leadWritten) {
                            // Lead silence in output samples: 250_000 µs × 16_000 / 1_000_000 =
                            // 4_000 samples; the 60 s cap gives at most 960_000.
                            if (leadUs > 0) sink.writeSilence(leadUs * OUT_RATE / 1_000_000)
                            leadWritten = true
                        }
                        val outBuf = codec.getOutputBuffer(outIndex)!!
                        // Limits reading to the valid region that the codec reported for this
                        // buffer.
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)
                        val bytesPerSample = PcmConvert.bytesPerSample(encoding)
                        val frames = info.size / bytesPerSample
                        // Scratch buffer is sized to this buffer's decoded sample count.
                        if (mono.size < frames) mono = FloatArray(frames)
                        val got = PcmConvert.toFloats(outBuf, encoding, mono)
                        // Downmix in place to mono.
                        val ch = channels.coerceAtLeast(1)
                        // frames counts samples over all channels, so this gives per-channel
                        // frames: 8_192 bytes of 16-bit stereo → 4_096 floats → 2_048 mono frames.
                        val nf = got / ch
                        PcmConvert.downmix(mono, nf, ch, mono)
                        // Non-null here because the format block above always creates a resampler
                        // before the first data is pushed.
                        resampler!!.push(mono, nf, emit)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    // The EOS flag can arrive on a buffer that still holds data, which is written
                    // above before the loop stops.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                    } else {
                        // The stall count resets only when a non-EOS buffer arrives.
                        stalls = 0
                    }
                }
                // Bounded stall: a decoder that stops emitting output after input EOS must
                // terminate rather than spin.
                outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // Once input is done each wait lasts up to TIMEOUT_US, so 500 empty polls end
                    // decoding after about 5 s without output.
                    if (inputDone && ++stalls > 500) outputDone = true
                }
            }
        }

        // Flushes samples still held in the resampler after EOS or a stall.
        resampler?.finish(emit)
        return "$mime ${srcRate}Hz ${channels}ch enc=$encoding"
    }

    /** Presentation end of the last frame over all video tracks in µs (−1 when unreadable): the
     * last frame's pts plus one frame duration at the track's frame rate. */
    private fun videoEndUs(source: Uri): Long {
        return try {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(context, source, null)
                var end = -1L
                for (i in 0 until ex.trackCount) {
                    val fmt = ex.getTrackFormat(i)
                    if (fmt.getString(MediaFormat.KEY_MIME)?.startsWith("video/") != true) continue
                    ex.selectTrack(i)
                    // Seek to the end and step forward to the last pts; a sync-frame seek can land
                    // before the true end, so the frames after the seek point are still walked.
                    val durUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                        fmt.getLong(MediaFormat.KEY_DURATION)
                    } else Long.MAX_VALUE / 4
                    ex.seekTo(durUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    var last = -1L
                    var steps = 0
                    // Caps the walk after the seek at 10_000 samples per track.
                    while (steps < 10_000) {
                        val pts = ex.sampleTime
                        if (pts < 0) break
                        if (pts > last) last = pts
                        if (!ex.advance()) break
                        steps++
                    }
                    val fps = if (fmt.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // The frame rate may be stored as an int or a float; the int is tried
                        // first.
                        runCatching { fmt.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat() }
                            .getOrElse { fmt.getFloat(MediaFormat.KEY_FRAME_RATE) }
                    } else {
                        // With the 30 fps default one frame adds 33_333 µs.
                        30f
                    }
                    if (last >= 0) {
                        // A last pts of 9_966_667 µs at 30 fps gives an end of 10_000_000 µs;
                        // coerceAtLeast(1f) prevents division by zero.
                        end = maxOf(end, last + (1_000_000f / fps.coerceAtLeast(1f)).toLong())
                    }
                    ex.unselectTrack(i)
                }
                end
            } finally {
                ex.release()
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /** First sample time of the audio track minus the earliest sample time over all tracks (µs),
     * capped at [MAX_LEAD_US]. 0 when the audio doesn't start later, or on any failure. */
    private fun audioLeadUs(source: Uri, audioTrack: Int): Long {
        return try {
            val all = MediaExtractor()
            val audio = MediaExtractor()
            try {
                all.setDataSource(context, source, null)
                // With every track selected, the first sample is the earliest one in the file.
                for (i in 0 until all.trackCount) all.selectTrack(i)
                audio.setDataSource(context, source, null)
                audio.selectTrack(audioTrack)

                val firstSampleUs = all.sampleTime
                val firstAudioUs = audio.sampleTime
                // No readable sample, or audio starting at or before the earliest sample, means no
                // lead.
                if (firstSampleUs < 0 || firstAudioUs <= firstSampleUs) {
                    0L
                } else {
                    minOf(firstAudioUs - firstSampleUs, MAX_LEAD_US)
                }
            } finally {
                all.release()
                audio.release()
            }
        } catch (e: Exception) {
            0L
        }
    }

    companion object {
        const val OUT_RATE = 16_000
        private const val MAX_LEAD_US = 60_000_000L
        private const val TIMEOUT_US = 10_000L
    }
}
