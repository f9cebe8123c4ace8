package com.rentaro.media.stt

import android.content.Context
import android.net.Uri
import android.util.Log

import com.rentaro.core.model.Transcript
import com.rentaro.media.audio.AudioExtractor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Batch speech-to-text engine: extracts the source's audio into a temporary PCM file
 * in the app cache and runs it through [SttPipeline].
 */
class RentaroTranscriber(
    context: Context,
    private val config: SttConfig = SttConfig(),
    /** Uplink used by the pipeline; when null, an [OkHttpSttTransport] is created. */
    transport: SttTransport? = null,
    accessToken: suspend () -> String,
) : Transcriber {

    private val appContext: Context = context.applicationContext

    override suspend fun transcribe(
        source: Uri,
        options: SttOptions,
        onProgress: (Float) -> Unit,
    ): Transcript = transcribeDetailed(source, options, onProgress).transcript

    /** Runs the pipeline and returns the full [SttReport]; [transcribe] returns only
     *  its transcript.
     */
    suspend fun transcribeDetailed(
        source: Uri,
        options: SttOptions,
        onProgress: (Float) -> Unit = {},
    ): SttReport = withContext(Dispatchers.IO) {
        // One tracker spans the whole run: extraction reports into the first quarter, and the
        // pipeline receives the same tracker.
        val ticker = Progress(onProgress)
        // createTempFile needs an existing directory, so the staging folder is created first.
        val staging = File(appContext.cacheDir, "stt").apply { mkdirs() }
        val extractor = AudioExtractor(appContext)
        val extracted = File.createTempFile("audio", ".s16le", staging).let { pcmFile ->
            extractor.extract(source, pcmFile, ticker.phase(0f, 0.25f))
        }
        Log.i(TAG, "extracted ${extracted.description} durationMs=${extracted.durationMs} " +
            "regions=${extracted.speechRegions.size}")
        // The PCM source is closed once the pipeline returns or throws.
        extracted.pcm.use {
            val pipeline = SttPipeline(
                transport = uplink,
                config = config,
                log = { Log.i(TAG, it) },
            )
            pipeline.run(
                audio = extracted,
                options = options,
                deviceFp = DeviceId.of(appContext),
                progress = ticker,
            )
        }
    }

    /**
     * Built once per instance and shared by every call. Declaring it after the method is fine
     * because it is read only when a call runs.
     */
    private val uplink: SttTransport =
        transport ?: OkHttpSttTransport(accessToken, config)

    companion object {
        private const val TAG = "RentaroStt"
    }
}
