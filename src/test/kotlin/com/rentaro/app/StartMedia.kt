/*
 * Stands in for the platform media classes under Robolectric, fed by the real file that media3's
 * extractors read. StartMedia.of reads a path once per file version: extract finds an extractor
 * that sniffs the file, and run drives it to the end so that each Track collects its format and
 * every sample's bytes in memory. DeviceExtractor then walks the selected tracks' samples with one
 * cursor per track. DeviceRetriever answers metadata from the track formats and sizes its grey
 * frames from the video format. DeviceCodec only adds the per-index output format to Robolectric's
 * codec.
 */
package com.rentaro.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * The device's media for the start command only (StartApp): MediaExtractor and MediaMetadataRetriever
 * answer from the real file, read through media3's own extractors; frames are plain grey images of
 * the video's size (no video is decoded). Robolectric's own shadows know no file.
 */
class StartMedia private constructor(val tracks: List<Track>) {
    /**
     * One whole sample: its presentation time in microseconds, its media3 buffer flags and its
     * bytes.
     */
    class Sample(val timeUs: Long, val flags: Int, val data: ByteArray)

    /**
     * Bytes reach the track through sampleData and are only cut into a Sample when sampleMetadata
     * arrives; durationUs stays unset unless run copies in the seek map's duration.
     */
    class Track(var format: Format? = null, var durationUs: Long = C.TIME_UNSET) : TrackOutput {
        val samples = ArrayList<Sample>()
        /**
         * Bytes received since the last committed sample, possibly including bytes that already
         * belong to later samples.
         */
        private val pending = ByteArrayOutputStream()

        override fun format(format: Format) { this.format = format }
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            val buf = ByteArray(length)
            val n = input.read(buf, 0, length)
            // End of input is passed back only when the extractor allows it; otherwise the sample
            // was cut short and EOFException is thrown.
            if (n == C.RESULT_END_OF_INPUT) { if (allowEndOfInput) return n else throw java.io.EOFException() }
            pending.write(buf, 0, n)
            return n
        }
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            pending.write(data.data, data.position, length)
            data.skipBytes(length)
        }
        /**
         * offset counts the bytes at the end of pending that come after this sample. With 120
         * bytes pending, size 100 and offset 20: end is 100, the sample is bytes 0 to 100, and the
         * last 20 bytes go back into pending for the next sample.
         */
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            val bytes = pending.toByteArray()
            val end = bytes.size - offset
            samples += Sample(timeUs, flags, bytes.copyOfRange(end - size, end))
            pending.reset()
            pending.write(bytes, end, offset)
        }

        /**
         * Prefers the seek map's duration, then the latest sample time, and gives 0 for a track
         * with no samples.
         */
        fun end() = if (durationUs != C.TIME_UNSET) durationUs else samples.maxOfOrNull { it.timeUs } ?: 0L

        /** The track's format as the platform gives it, with its duration. */
        fun mediaFormat(): MediaFormat = MediaFormatUtil.createMediaFormatFromFormat(format!!).apply {
            // KEY_DURATION is in microseconds, as the platform reports it.
            setLong(MediaFormat.KEY_DURATION, end())
        }
    }

    /**
     * The format of the first track whose sample MIME type starts with "video/", or null when
     * there is none.
     */
    val video get() = tracks.firstOrNull { it.format?.sampleMimeType?.startsWith("video/") == true }?.format

    companion object {
        /**
         * Parsed files keyed by path, modification time and length, shared by every shadow
         * instance and thread.
         */
        private val read = ConcurrentHashMap<String, StartMedia>()

        /** The file's tracks and samples, read once per file version; throws when no extractor knows it. */
        fun of(path: String): StartMedia {
            val file = File(path)
            if (!file.isFile) throw IOException("no file: $path")
            // A rewritten file gets a new key and is read again; the old entry stays in the map.
            return read.getOrPut("$path@${file.lastModified()}:${file.length()}") { extract(file) }
        }

        /** A content or file Uri as a file path (content is copied out once). */
        fun path(context: Context, uri: Uri): String = if (uri.scheme == null || uri.scheme == "file") uri.path!! else
            File(context.cacheDir, "media-" + uri.toString().hashCode()).also { out ->
                context.contentResolver.openInputStream(uri)!!.use { i -> out.outputStream().use { i.copyTo(it) } }
            }.path

        /**
         * Extractors are tried in the factory's order, each sniffing through its own fresh source.
         * A sniff that throws counts as no match, and the first extractor that matches is run.
         */
        private fun extract(file: File): StartMedia {
            val uri = Uri.fromFile(file)
            for (extractor in DefaultExtractorsFactory().createExtractors(uri, emptyMap())) {
                val source = FileDataSource()
                try {
                    // The input spans the whole file, from position 0 to the length that open
                    // returns.
                    val input = DefaultExtractorInput(source, 0, source.open(DataSpec(uri)))
                    if (!runCatching { extractor.sniff(input) }.getOrDefault(false)) continue
                    // run reads from its own new source, because sniffing has already moved
                    // through this one.
                    return run(extractor, source, uri)
                } finally {
                    source.close()
                }
            }
            throw IOException("no extractor reads ${file.name}")
        }

        private fun run(extractor: Extractor, first: FileDataSource, uri: Uri): StartMedia {
            // The sniffing source is no longer needed; extract's finally closes it again.
            first.close()
            val tracks = LinkedHashMap<Int, Track>()
            var seekMap: SeekMap? = null
            extractor.init(object : ExtractorOutput {
                // Tracks are keyed by the extractor's id, and insertion order becomes the track
                // index order that the shadows expose.
                override fun track(id: Int, type: Int) = tracks.getOrPut(id) { Track() }
                override fun endTracks() {}
                override fun seekMap(map: SeekMap) { seekMap = map }
            })
            val source = FileDataSource()
            val at = PositionHolder()
            // A var, because RESULT_SEEK replaces it with an input that starts at the requested
            // position.
            var input = DefaultExtractorInput(source, 0, source.open(DataSpec(uri)))
            try {
                while (true) {
                    // RESULT_CONTINUE matches no branch, so the loop simply reads again.
                    when (extractor.read(input, at)) {
                        Extractor.RESULT_END_OF_INPUT -> break
                        Extractor.RESULT_SEEK -> {
                            source.close()
                            // The source reopens at the requested byte, and the new input's length
                            // is that position plus the remaining bytes.
                            val rest = source.open(DataSpec.Builder().setUri(uri).setPosition(at.position).build())
                            input = DefaultExtractorInput(source, at.position, at.position + rest)
                        }
                    }
                }
            } finally {
                source.close()
                // The extractor is released even when reading throws.
                extractor.release()
            }
            // Tracks that never received a format are dropped, so indices count only the formatted
            // tracks.
            val all = tracks.values.filter { it.format != null }
            // When the seek map knows the duration, it overrides every track's own end.
            seekMap?.durationUs?.takeIf { it != C.TIME_UNSET }?.let { d -> all.forEach { it.durationUs = d } }
            return StartMedia(all)
        }

        /** A plain grey frame of [w] x [h]. */
        fun grey(w: Int, h: Int): Bitmap =
            Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    }

    /** MediaExtractor over the file's samples, the selected tracks' samples in time order. */
    @Implements(MediaExtractor::class)
    class DeviceExtractor {
        /**
         * Null until a data source is set, and again after release.
         */
        private var media: StartMedia? = null
        /**
         * Selected track indices, kept sorted so that ties in current go to the lower index.
         */
        private val selected = sortedSetOf<Int>()
        /**
         * next[t] is the index of track t's next sample; it equals samples.size once that track is
         * exhausted.
         */
        private var next = IntArray(0)

        /**
         * Each open rewinds every cursor to 0, but it leaves the selection as it was.
         */
        private fun open(path: String) { media = of(path); next = IntArray(media!!.tracks.size) }
        /**
         * Among the selected tracks that still have samples, picks the one whose next sample is
         * earliest. With track 0 next at 40000 us and track 1 at 33000 us, track 1 is current.
         */
        private fun current(): Pair<Int, Sample>? = selected
            .mapNotNull { t -> media!!.tracks[t].samples.getOrNull(next[t])?.let { t to it } }
            .minByOrNull { it.second.timeUs }

        @Implementation fun setDataSource(path: String) = open(path)
        @Implementation fun setDataSource(path: String, headers: Map<String, String>?) = open(path)
        @Implementation fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = open(path(context, uri))
        @Implementation fun getTrackCount() = media?.tracks?.size ?: 0
        @Implementation fun getTrackFormat(index: Int) = media!!.tracks[index].mediaFormat()
        @Implementation fun selectTrack(index: Int) { selected += index }
        @Implementation fun unselectTrack(index: Int) { selected -= index }
        /**
         * Only the current sample's track moves on; the result tells whether any selected sample
         * remains.
         */
        @Implementation fun advance(): Boolean {
            val (t, _) = current() ?: return false
            next[t]++
            return current() != null
        }
        /**
         * The sample is written at offset, and the buffer is left with position offset and limit
         * offset plus size. A buffer without room after offset makes put throw. With no sample
         * left it returns -1.
         */
        @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
            val (_, s) = current() ?: return -1
            buffer.limit(buffer.capacity()).position(offset)
            buffer.put(s.data)
            buffer.limit(offset + s.data.size).position(offset)
            return s.data.size
        }
        @Implementation fun getSampleTrackIndex() = current()?.first ?: -1
        @Implementation fun getSampleTime() = current()?.second?.timeUs ?: -1L
        @Implementation fun getSampleSize() = current()?.second?.data?.size?.toLong() ?: -1L
        /**
         * Only the key-frame bit is passed on; all other flags are dropped.
         */
        @Implementation fun getSampleFlags() = current()?.second?.let { it.flags and C.BUFFER_FLAG_KEY_FRAME } ?: -1
        /**
         * The whole file is already in memory, so there is never anything left to cache.
         */
        @Implementation fun getCachedDuration() = -1L
        @Implementation fun hasCacheReachedEndOfStream() = true
        /**
         * Every track is moved, selected or not, to one of its key-frame samples. With syncs at 0,
         * 1000000 and 2000000 us and a target of 1400000: previous gives 1000000, next gives
         * 2000000, closest gives 1000000. With no matching sync, the cursor goes to samples.size
         * and the track reads as ended.
         */
        @Implementation fun seekTo(timeUs: Long, mode: Int) {
            media!!.tracks.forEachIndexed { t, track ->
                val syncs = track.samples.indices.filter { track.samples[it].flags and C.BUFFER_FLAG_KEY_FRAME != 0 }
                val before = syncs.lastOrNull { track.samples[it].timeUs <= timeUs }
                val after = syncs.firstOrNull { track.samples[it].timeUs >= timeUs }
                next[t] = when (mode) {
                    // A target before the first sync still lands on the first sync.
                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC -> before ?: syncs.firstOrNull()
                    MediaExtractor.SEEK_TO_NEXT_SYNC -> after
                    else -> listOfNotNull(before, after).minByOrNull { Math.abs(track.samples[it].timeUs - timeUs) }
                } ?: track.samples.size
            }
        }
        /**
         * After release, any call that needs media throws, until a source is set again.
         */
        @Implementation fun release() { media = null }
    }

    /** MediaMetadataRetriever answering the file's duration, size, rotation, frame count and tracks; grey frames. */
    @Implements(MediaMetadataRetriever::class)
    class DeviceRetriever {
        private var media: StartMedia? = null

        private fun open(path: String) {
            // Any read failure, including a missing file or an unknown format, is rethrown as
            // IllegalArgumentException with the cause attached.
            media = runCatching { of(path) }.getOrElse { throw IllegalArgumentException("setDataSource failed: $path", it) }
        }

        @Implementation fun setDataSource(path: String) = open(path)
        @Implementation fun setDataSource(path: String, headers: Map<String, String>?) = open(path)
        @Implementation fun setDataSource(context: Context, uri: Uri) = open(path(context, uri))
        @Implementation fun extractMetadata(key: Int): String? {
            val m = media ?: return null
            val v = m.video
            return when (key) {
                // Milliseconds of the longest track: a track that ends at 2500000 us gives "2500".
                MediaMetadataRetriever.METADATA_KEY_DURATION -> ((m.tracks.maxOfOrNull { it.end() } ?: 0L) / 1000).toString()
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> v?.width?.toString()
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> v?.height?.toString()
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> v?.rotationDegrees?.toString()
                // The sample count of the first track whose format equals the video format.
                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT -> m.tracks.firstOrNull { it.format == v }?.samples?.size?.toString()
                // "yes" when the file has video, otherwise null.
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> if (v != null) "yes" else null
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO ->
                    if (m.tracks.any { it.format?.sampleMimeType?.startsWith("audio/") == true }) "yes" else null
                // The container MIME type from the first track's format, which may be null.
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE -> m.tracks.firstOrNull()?.format?.containerMimeType
                else -> null
            }
        }

        /** The frame as the device shows it: the video's size, turned by its rotation. */
        private fun frame(): Bitmap? {
            val v = media?.video ?: return null
            // A rotation of 90 or 270 swaps the sides: 1920x1080 at 90 degrees gives 1080x1920.
            val turned = v.rotationDegrees % 180 != 0
            return grey(if (turned) v.height else v.width, if (turned) v.width else v.height)
        }

        @Implementation fun getFrameAtTime(): Bitmap? = frame()
        @Implementation fun getFrameAtTime(timeUs: Long): Bitmap? = frame()
        @Implementation fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = frame()
        @Implementation fun getFrameAtTime(timeUs: Long, option: Int, params: MediaMetadataRetriever.BitmapParams): Bitmap? = frame()
        @Implementation fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
            val f = frame() ?: return null
            // The smaller ratio fits the frame inside the target and keeps its aspect. Fitting
            // 1080x1920 into 540x540 gives a scale of 0.28125, so the frame becomes 304x540.
            val scale = minOf(dstWidth.toFloat() / f.width, dstHeight.toFloat() / f.height)
            return grey(Math.round(f.width * scale), Math.round(f.height * scale))
        }
        @Implementation fun release() { media = null }
        /**
         * Closing does the same as release.
         */
        @Implementation fun close() { media = null }
    }

    /** Robolectric's pass-through codec, with the per-buffer output format the platform reads natively. */
    @Implements(MediaCodec::class)
    class DeviceCodec : ShadowMediaCodec() {
        /**
         * Every buffer index gets the same format as the codec-wide getOutputFormat.
         */
        @Implementation fun getOutputFormat(index: Int): MediaFormat = getOutputFormat()
    }
}
