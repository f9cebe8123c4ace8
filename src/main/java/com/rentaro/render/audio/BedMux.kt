/*
 * Encodes a WAV file's PCM to AAC with a MediaCodec encoder and writes it into an MP4 through
 * MediaMuxer, optionally copying the first video track of another file into the same output; join
 * instead stream-copies one audio and one video track from two files. In mux, any video track is
 * added first, but the muxer can start only when the encoder reports its output format, so the
 * audio track is added and the muxer started at that point. Encoded samples that arrive before the
 * start are queued in a list and written afterwards. Video samples are copied only after the audio
 * loop ends, and every extractor, codec and muxer is released in finally blocks.
 */
package com.rentaro.render.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Encodes a 16-bit stereo 48 kHz PCM WAV bed to AAC and muxes it, optionally
 * alongside the video track of a video-only file, or joins a video-only file
 * with an already-encoded audio file by stream copy.
 *
 * The encoder delay is read from the encoder's output format field
 * ("encoder-delay", frames) and subtracted from every audio timestamp, so the
 * first bed sample lands at t=0; frames that would land before t=0 are dropped.
 * [DEFAULT_DELAY] is assumed when the field is absent or not positive.
 */
object BedMux {

    /**
     * audioFrames counts AAC samples written, audioUs is the last audio timestamp recorded in the
     * loop, and encodeMs is the wall-clock time the call took.
     */
    data class Result(val audioFrames: Int, val audioUs: Long, val encodeMs: Long)

    /**
     * How long the drain loop waits for any output after end of stream was queued before it gives
     * up without the encoder's end-of-stream flag.
     */
    private const val STALL_MS = 5_000L
    private const val BITRATE = 192_000
    private const val DEFAULT_DELAY = 2048 // assumed AAC encoder delay, frames

    /**
     * @param videoOnly null to write the audio track alone; otherwise its first
     *   video track is copied into [out], and PCM past its duration is not encoded.
     * @param wav canonical WAV (44-byte header) holding 16-bit stereo 48 kHz PCM.
     */
    fun mux(videoOnly: File?, wav: File, out: File): Result {
        val encodeStart = System.currentTimeMillis()
        // Removes any old output so the muxer starts from an empty file.
        out.delete()
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val vEx = MediaExtractor()
        var vTrack = -1
        // A value of -1 means no video track is copied, and Long.MAX_VALUE means the PCM length is
        // not capped.
        var videoDurUs = Long.MAX_VALUE
        val codec: MediaCodec
        val pcm: RandomAccessFile
        // The nested try blocks release whatever was already created if a setup step throws, and
        // the inner block frees the codec first.
        try {
        if (videoOnly != null) {
            vEx.setDataSource(videoOnly.path)
            // first throws if the file has no track whose MIME type starts with "video/".
            val vIn = (0 until vEx.trackCount).first {
                vEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
            }
            vEx.selectTrack(vIn)
            val vf = vEx.getTrackFormat(vIn)
            vTrack = muxer.addTrack(vf)
            if (vf.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(vf.getInteger(MediaFormat.KEY_ROTATION))
            if (vf.containsKey(MediaFormat.KEY_DURATION)) videoDurUs = vf.getLong(MediaFormat.KEY_DURATION)
        }

        // These settings must match the WAV layout of 48 kHz, 2 channels and 16 bits, since the
        // bytes are fed in unchanged.
        val aFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)
        aFmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        aFmt.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
        aFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
        codec.configure(aFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()

        pcm = RandomAccessFile(wav, "r")
        } catch (e: Throwable) { codec.release(); throw e }
        } catch (e: Throwable) { vEx.release(); muxer.release(); throw e }
        // Skips the fixed 44-byte WAV header so reading starts at the first sample.
        pcm.seek(44L)
        pcm.length()
        val pending = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
        val info = MediaCodec.BufferInfo()
        val chunk = ByteArray(8192)
        var lastOutputMs = System.currentTimeMillis()
        var lastInputMs = System.currentTimeMillis()
        var endOfStream = false
        var writtenFrames = 0
        var started = false
        // Worked default: 2048 frames * 1,000,000 / 48000 = 42666 µs. This value is replaced when
        // the output format arrives.
        var delayUs = DEFAULT_DELAY * 1_000_000L / 48000
        var sampleUsTrue = 0L
        var inputBytes = 0L
        // Stays -1 until the audio track is added on INFO_OUTPUT_FORMAT_CHANGED.
        var sampleOut = -1
        try {
            // Feed PCM in and drain AAC out until end of stream or an output stall.
            while (true) {
                val now = System.currentTimeMillis()
                // Once end of stream has been queued, no more input is offered, and the loop only
                // drains output until the end flag or the stall limit.
                if (endOfStream) {
                    if (now - lastOutputMs > STALL_MS) {
                        Log.w("RentaroMux", "encoder gave no end of stream; the sound ends at ${sampleUsTrue / 1000} ms")
                        break
                    }
                } else if (now - lastInputMs > 20_000L) {
                    throw IllegalStateException("the audio encoder took no input for 20000 ms")
                } else {
                    // The timeout is in microseconds, so the loop waits up to 10 ms for an input
                    // buffer.
                    val idx = codec.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        val ib = codec.getInputBuffer(idx)!!
                        ib.clear()
                        // Rounds down to whole 4-byte stereo frames. For example, 6002 free bytes
                        // gives 6000.
                        val want = minOf(chunk.size, ib.remaining()) / 4 * 4
                        val r = pcm.read(chunk, 0, want)
                        // The timestamp comes from the frames already queued. For example, after
                        // 8192 bytes that is 2048 frames, or 42666 µs.
                        val usTrue = inputBytes / 4 * 1_000_000L / 48000
                        lastInputMs = System.currentTimeMillis()
                        // The cap is checked against the chunk's start time, so the last chunk
                        // that starts before videoDurUs is still encoded whole. That chunk can
                        // reach up to 2048 frames, about 42.7 ms, past the video.
                        if (r > 0 && usTrue < videoDurUs) {
                            ib.put(chunk, 0, r)
                            codec.queueInputBuffer(idx, 0, r, usTrue, 0)
                            inputBytes += r
                        } else {
                            // This runs on end of file (read returns -1) or once the cap is
                            // reached. Resetting lastOutputMs makes the stall timer count from
                            // this point.
                            codec.queueInputBuffer(idx, 0, 0, usTrue, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            lastOutputMs = System.currentTimeMillis()
                            endOfStream = true
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outFmt = codec.outputFormat
                        // An absent or non-positive "encoder-delay" falls back to DEFAULT_DELAY on
                        // the next line.
                        val delay = if (outFmt.containsKey("encoder-delay")) outFmt.getInteger("encoder-delay") else 0
                        delayUs = (if (delay > 0) delay else DEFAULT_DELAY) * 1_000_000L / 48000
                        // Any video track was already added, so both tracks exist before start()
                        // is called, as MediaMuxer requires.
                        sampleOut = muxer.addTrack(outFmt)
                        muxer.start()
                        started = true
                    }
                    outIdx >= 0 -> {
                        lastOutputMs = System.currentTimeMillis()
                        val ob = codec.getOutputBuffer(outIdx)!!
                        // Codec-config buffers are skipped because the track format added to the
                        // muxer already carries that data.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                            // The data is copied because the output buffer goes back to the codec
                            // below, while the sample may still wait in pending.
                            val copy = ByteBuffer.allocate(info.size).order(ByteOrder.nativeOrder())
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            copy.put(ob); copy.flip()
                            val bi = MediaCodec.BufferInfo().apply {
                                set(0, info.size, info.presentationTimeUs - delayUs, info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM.inv())
                            }
                            // Frames that land before t=0 (encoder priming) are dropped.
                            if (bi.presentationTimeUs >= 0L) {
                                if (started) { muxer.writeSampleData(sampleOut, copy, bi); writtenFrames++; sampleUsTrue = bi.presentationTimeUs }
                                else pending.add(copy to bi)
                            }
                        }
                        codec.releaseOutputBuffer(outIdx, false)
                        // The end-of-stream flag ends the loop only after the buffer has been
                        // returned to the codec.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }

            // Samples that came out before the muxer was started.
            for (s in pending) { muxer.writeSampleData(sampleOut, s.first, s.second); writtenFrames++ }
            val buf = ByteBuffer.allocate(4 * 1024 * 1024)
            val vi = MediaCodec.BufferInfo()
            // When there is no video, vTrack is -1 and this loop is skipped. The loop ends when
            // readSampleData returns a negative size.
            while (vTrack >= 0) {
                val size = vEx.readSampleData(buf, 0); if (size < 0) break
                // Sync samples from the extractor are marked as key frames for the muxer.
                vi.set(0, size, vEx.sampleTime, if (vEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(vTrack, buf, vi)
                vEx.advance()
            }
        } finally {
            // muxer.stop is wrapped because stop throws when the muxer was never started, for
            // example when no output format arrived.
            runCatching { codec.stop() }; codec.release(); pcm.close(); vEx.release()
            runCatching { muxer.stop() }; muxer.release()
        }
        return Result(writtenFrames, sampleUsTrue, System.currentTimeMillis() - encodeStart)
    }

    /**
     * Joins an already-encoded audio track onto a video-only track by stream
     * copy. Audio samples at or past the video's duration are not copied.
     */
    fun join(videoOnly: File, audioOnly: File, out: File): Result {
        val t = System.currentTimeMillis()
        out.delete()
        val mux = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val vEx = MediaExtractor(); val aEx = MediaExtractor()
        try {
            vEx.setDataSource(videoOnly.path)
            aEx.setDataSource(audioOnly.path)
            // Each first call throws if its file lacks a track of the wanted kind.
            val vT = (0 until vEx.trackCount).first { vEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
            val aT = (0 until aEx.trackCount).first { aEx.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            vEx.selectTrack(vT); aEx.selectTrack(aT)
            val vf = vEx.getTrackFormat(vT)
            val vOut = mux.addTrack(vf)
            // Both tracks are added before start(), in the fixed order of video first.
            val aOut = mux.addTrack(aEx.getTrackFormat(aT))
            if (vf.containsKey(MediaFormat.KEY_ROTATION)) mux.setOrientationHint(vf.getInteger(MediaFormat.KEY_ROTATION))
            val vEnd = if (vf.containsKey(MediaFormat.KEY_DURATION)) vf.getLong(MediaFormat.KEY_DURATION) else Long.MAX_VALUE
            mux.start()

            // One buffer is reused for every sample of both tracks, since each sample is written
            // before the next read.
            val buf = ByteBuffer.allocateDirect(4 * 1024 * 1024)
            val bi = MediaCodec.BufferInfo()
            var frames = 0; var aUs = 0L
            var aDone = false; var vDone = false
            // Timestamp-ordered interleave: pick the track with the earliest next sample.
            while (!aDone || !vDone) {
                // sampleTime is -1 once the extractor has no more samples, and the check below
                // treats that as the end of the track.
                var aTs = if (!aDone) aEx.sampleTime else Long.MAX_VALUE
                // Audio at or past vEnd ends the audio track. For example, with vEnd 5,000,000, a
                // sample at 5,000,000 µs is not copied.
                if (!aDone && (aTs < 0L || aTs >= vEnd)) { aTs = Long.MAX_VALUE; aDone = true }
                var vTs = if (!vDone) vEx.sampleTime else Long.MAX_VALUE
                if (!vDone && vTs < 0L) { vTs = Long.MAX_VALUE; vDone = true }
                if (aDone && vDone) break
                // On equal timestamps, audio is written first.
                if (aTs <= vTs) {
                    val n = aEx.readSampleData(buf, 0)
                    if (n < 0) { aDone = true }
                    else {
                        bi.set(0, n, aTs, 0)
                        mux.writeSampleData(aOut, buf, bi)
                        frames++
                        aEx.advance()
                        // Holds the timestamp of the last audio sample copied, which is returned
                        // as audioUs.
                        aUs = aTs
                    }
                } else {
                    val n = vEx.readSampleData(buf, 0)
                    if (n < 0) { vDone = true }
                    else {
                        bi.set(0, n, vTs, if (vEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        mux.writeSampleData(vOut, buf, bi)
                        vEx.advance()
                    }
                }
            }
            return Result(frames, aUs, System.currentTimeMillis() - t)
        } finally {
            // The extractors are freed before the muxer is stopped. Stop is wrapped so a failed
            // stop still leads to release.
            vEx.release(); aEx.release()
            runCatching { mux.stop() }; mux.release()
        }
    }
}
