package com.rentaro.render.export

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Size
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.TextureOverlay
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.rentaro.render.CanvasLayerOverlay
import com.rentaro.render.FastCanvasOverlay
import com.rentaro.render.FrameRenderer
import com.rentaro.render.OverlayStats
import com.rentaro.render.aiedits.FootFraming
import com.rentaro.render.gpu.LayerCompositorEffect
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Exports a source video with the editor's frame renderers composited on top, using the
 * Media3 Transformer. How the layers are drawn is chosen by [LayerPath].
 */
class LocalExporter(private val context: Context) {

    data class Result(
        val output: File,
        val wallMs: Long,
        val mediaDurationMs: Long,
        val videoEncoder: String?,
        val audioEncoder: String?,
        val fileBytes: Long,
        /** Overlay diagnostics summed across all effect stages (total + per pass). */
        val overlayFrames: Int,
        val overlayRedraws: Int,
        val overlayDrawMs: Long,
        val overlayUploadMs: Long,
        val overlayWaitMs: Long,
        val overlayFirstTimeUs: Long,
        val overlayPasses: String = "",
    ) {
        /**
         * Media seconds exported per wall second, for example 60000 ms of media in 20000 ms gives
         * 3.0. A zero wallMs yields 0.0 rather than dividing by zero.
         */
        val speed: Double get() = if (wallMs > 0) mediaDurationMs.toDouble() / wallMs else 0.0
    }

    /** Export tuning toggles for the encoder, decoder and Transformer. */
    data class Tuning(
        /** Encoder operating rate for setEncoderPerformanceParameters; null = not set (baseline). */
        val encoderOperatingRate: Int? = null,
        /** MediaCodec KEY_PRIORITY (0 realtime / 1 best-effort); null = leave unset (baseline). */
        val encoderPriority: Int? = null,
        /** setShouldConfigureOperatingRate(true) on the decoder factory. */
        val decoderOperatingRate: Boolean = false,
        /** Media3 experimental dynamic scheduling on the decoder factory. */
        val dynamicScheduling: Boolean = false,
        /** Transformer portrait encoding. */
        val portraitEncoding: Boolean = false,
        /** Transformer experimental max frames queued to the encoder; null = Transformer default. */
        val maxFramesInEncoder: Int? = null,
        /** Prefer software-only decoders over hardware ones. */
        val softwareDecoders: Boolean = false,
    ) {
        companion object {
            val DEFAULT = Tuning()
            /**
             * FAST is the default for Request.tuning. DEFAULT leaves every toggle unset, as the
             * baseline.
             */
            val FAST = Tuning(
                encoderOperatingRate = 32767, encoderPriority = 1,
                decoderOperatingRate = true, dynamicScheduling = false, portraitEncoding = true,
            )
        }
    }

    /**
     * Layer-render path.
     *  - GPU: one [LayerCompositorEffect] per layer in the video effect chain.
     *  - CPU_PREFETCH: one [FastCanvasOverlay] per layer inside an [OverlayEffect].
     *  - MEDIA3_BITMAP: one [CanvasLayerOverlay] per layer inside an [OverlayEffect].
     */
    enum class LayerPath { GPU, CPU_PREFETCH, MEDIA3_BITMAP }

    data class Request(
        val source: Uri,
        val output: File,
        val width: Int = 1080,
        val height: Int = 1920,
        val videoBitrate: Int = 10_000_000,
        val layers: List<FrameRenderer> = emptyList(),
        val layerPath: LayerPath = LayerPath.GPU,
        /** Encoder/decoder tuning toggles (see [Tuning]). */
        val tuning: Tuning = Tuning.FAST,
        /** When set, this composition is exported as is instead of a media item built from [source]. */
        val composition: Composition? = null,
        /** Overlay stats reported by effects inside [composition]; added to the result's diagnostics. */
        val compositionStats: () -> List<OverlayStats> = { emptyList() },
        /** Output frame rate reached with [EvenFrameDrop]. Applied only when below the source fps
         *  (0.5 tolerance) or when the source fps is unknown; null = no drop. */
        val frameRate: Int? = null,
        /** Source fps for [frameRate]'s below-source check. 0 = unknown: the drop is always applied. */
        val sourceFrameRate: Float = 0f,
        /** Leave the audio track out of the output. */
        val removeAudio: Boolean = false,
        /** Output keyframe interval in seconds; null = encoder default. */
        val keyframeIntervalS: Float? = null,
    )

    /**
     * Runs on the main thread for the whole export (Transformer is main-thread API).
     * Suspends until onCompleted/onError. [onProgress] receives the progress polled
     * from Transformer every 200 ms while the export runs.
     */
    suspend fun export(req: Request, onProgress: (Int) -> Unit = {}): Result = withContext(Dispatchers.Main) {
            // Overlay paths wrap every layer in a TextureOverlay; the GPU path uses compositor effects instead.
            val overlays: List<TextureOverlay> = when (req.layerPath) {
                LayerPath.GPU -> emptyList()
                LayerPath.CPU_PREFETCH -> req.layers.map { FastCanvasOverlay(it, req.width, req.height) }
                LayerPath.MEDIA3_BITMAP -> req.layers.map { CanvasLayerOverlay(it, req.width, req.height) }
            }
            // Whole-source framing is only ever chosen on the GPU path. The overlay paths always
            // use presentation framing.
            val wholeSource = req.layerPath == LayerPath.GPU &&
                FootFraming.whole(req.layers)
            val compositors = when (req.layerPath) {
                // Only index 0 receives the verbatim composite size, so later layers composite
                // without it.
                LayerPath.GPU -> req.layers.mapIndexed { i, layer ->
                    // Only the first compositor gets the output size, and only for whole-source framing.
                    LayerCompositorEffect(
                        layer,
                        ahead = LayerCompositorEffect.EXPORT_AHEAD,
                        footOut = if (wholeSource && i == 0) Size(req.width, req.height) else null,
                    )
                }
                else -> emptyList()
            }
            val effects = buildList<Effect> {
                // Framing first, then overlays, compositors and the optional frame drop.
                add(
                    if (wholeSource) FootFraming.WholeSource(req.width, req.height)
                    else FootFraming.presentation(req.width, req.height, req.layers, true),
                )
                // The GPU path builds no overlays, so no OverlayEffect is added there.
                if (overlays.isNotEmpty()) add(OverlayEffect(overlays))
                addAll(compositors)
                // The drop applies only when clearly below the source rate. With a 30 fps source,
                // 30 is skipped (30 < 29.5 is false) and 29 is applied. A source rate of 0 or less
                // always applies it.
                req.frameRate?.takeIf {
                    req.sourceFrameRate <= 0f || it < req.sourceFrameRate - 0.5f
                }?.let { add(EvenFrameDrop(it.toFloat())) }
            }
            // No audio effects are applied. Only the video chain carries the framing, layers and
            // frame drop.
            val edited = EditedMediaItem.Builder(
                MediaItem.fromUri(req.source),
            )
                .setRemoveAudio(req.removeAudio)
                .setEffects(Effects(emptyList(), effects))
                .build()
            val built = req.tuning
            val videoSettings = VideoEncoderSettings.Builder()
                .setBitrate(req.videoBitrate).apply {
                    req.keyframeIntervalS?.let { setiFrameIntervalSeconds(it) }
                    // Performance parameters are requested only when rate or priority is set.
                    // Otherwise the encoder settings stay at baseline.
                    if (built.encoderOperatingRate != null || built.encoderPriority != null) {
                        setEncoderPerformanceParameters(
                            built.encoderOperatingRate ?: -2,
                            built.encoderPriority ?: -1,
                        )
                    }
                }.build()
            val encoderFactory = DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(videoSettings)
                .setEnableFallback(true)
                .build()
            // sortedBy is stable, so decoders keep their original order within the software-only
            // group and within the hardware group.
            val decoderFactory = DefaultDecoderFactory.Builder(context)
                .setShouldConfigureOperatingRate(built.decoderOperatingRate)
                .experimentalSetDynamicSchedulingEnabled(built.dynamicScheduling)
                .setEnableDecoderFallback(true)
                .apply {
                    // Reorder, not a veto: software-only decoders are tried first,
                    // hardware ones stay available as fallback.
                    if (built.softwareDecoders) setMediaCodecSelector { mime, secure, tunnel ->
                        MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel)
                            .sortedBy { !it.softwareOnly }
                    }
                }
                .build()

        // parentFile is null for a bare file name, and then no directory is created. An existing
        // file at the output path is removed before the export starts.
        req.output.parentFile?.mkdirs()
        req.output.delete()

        // elapsedRealtime is monotonic, so wall time is unaffected by clock changes. It also
        // counts Transformer setup.
        val started = SystemClock.elapsedRealtime()
        // coroutineScope returns only after the progress poller ends. That can take up to one more
        // 200 ms delay after completion. Cancelling the caller also cancels the poller.
        coroutineScope {
            val result = suspendCancellableCoroutine<ExportResult> { cont ->
                val transformer = Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(AacPriming.Factory(context, encoderFactory))
                    .setAssetLoaderFactory(
                        DefaultAssetLoaderFactory(
                            context,
                            decoderFactory,
                            androidx.media3.common.util.Clock.DEFAULT,
                            androidx.media3.exoplayer.source.DefaultMediaSourceFactory(context),
                            androidx.media3.datasource.DataSourceBitmapLoader
                                .Builder(context).build(),
                        ),
                    )
                    .setPortraitEncodingEnabled(built.portraitEncoding)
                    .setMaxDelayBetweenMuxerSamplesMs(120_000L)
                    // null keeps Transformer's default.
                    .apply { built.maxFramesInEncoder?.let { experimentalSetMaxFramesInEncoder(it) } }
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(c: Composition, r: ExportResult) {
                            // The isActive check keeps a callback that arrives after cancellation,
                            // or after an earlier resume, from resuming the continuation a second
                            // time.
                            if (cont.isActive) cont.resume(r)
                        }
                        override fun onError(c: Composition, r: ExportResult, e: ExportException) {
                            if (cont.isActive) cont.resumeWithException(e)
                        }
                    })
                    .build()
                // Cancelling the suspended export stops the Transformer too, so it does not keep
                // writing the output file.
                cont.invokeOnCancellation { transformer.cancel() }
                // When a composition is given, it is exported instead of the item built from
                // source. The effects built above then do not reach the output.
                if (req.composition != null) transformer.start(req.composition, req.output.absolutePath)
                else transformer.start(edited, req.output.absolutePath)
                // Poll progress every 200 ms while the export is pending.
                launch {
                    val holder = ProgressHolder()
                    // The loop ends once the continuation is resumed or cancelled. onProgress runs
                    // on the main thread and only when progress is available.
                    while (cont.isActive) {
                        if (transformer.getProgress(holder) ==
                            Transformer.PROGRESS_STATE_AVAILABLE
                        ) {
                            onProgress(holder.progress)
                        }
                        delay(200)
                    }
                }
            }
            // Measured when the export finishes, before waiting for the poller.
            val wallMs = SystemClock.elapsedRealtime() - started
            // Stats from the overlays, the compositors and the composition's own effects.
            val stats: List<OverlayStats> = overlays.map { it as OverlayStats } +
                compositors.mapNotNull { it.stats } + req.compositionStats()
            // Each stage's nanoseconds are summed first and then truncated to ms once. For
            // example, two stages of 1.5 ms report 3 ms, not 2. Every overlay built above must
            // implement OverlayStats, or the cast in the stats list throws. overlayFirstTimeUs is
            // -1 when there are no stats.
            Result(
                output = req.output,
                wallMs = wallMs,
                mediaDurationMs = result.durationMs,
                videoEncoder = result.videoEncoderName,
                audioEncoder = result.audioEncoderName,
                fileBytes = result.fileSizeBytes,
                overlayFrames = stats.sumOf { it.frames },
                overlayRedraws = stats.sumOf { it.redraws },
                overlayDrawMs = stats.sumOf { it.drawNanos } / 1_000_000,
                overlayUploadMs = stats.sumOf { it.uploadNanos } / 1_000_000,
                overlayWaitMs = stats.sumOf { it.waitNanos } / 1_000_000,
                overlayFirstTimeUs = stats.firstOrNull()?.firstTimeUs ?: -1L,
                overlayPasses = stats.joinToString("; ") { s ->
                    s.passDetail ?: "${s.frames}/${s.redraws} draw=${s.drawNanos / 1_000_000}" +
                        " latch=${s.uploadNanos / 1_000_000} wait=${s.waitNanos / 1_000_000}"
                },
            )
        }
    }
}
