package com.rentaro.render.export

import android.content.Context
import android.media.metrics.LogSessionId
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Codec
import androidx.media3.transformer.ExportException

/**
 * AAC encoders put priming samples (silence, 1024 for AAC-LC) before the first real sample.
 * The audio encoder's output format is given that encoder delay when the encoder leaves it
 * unset, so the muxer can record it and the audio stays in sync with the picture.
 */
object AacPriming {
    /** Samples an AAC-LC encoder primes with. */
    const val AAC_LC_PRIMING = 1024

    /** Makes encoders through [encoders]; audio encoders report their priming. */
    class Factory(private val context: Context, private val encoders: Codec.EncoderFactory) : Codec.EncoderFactory {
        override fun createForAudioEncoding(format: Format, logSessionId: LogSessionId?): Codec =
            Primed(encoders.createForAudioEncoding(format, logSessionId))

        override fun createForVideoEncoding(format: Format, logSessionId: LogSessionId?): Codec =
            encoders.createForVideoEncoding(format, logSessionId)

        override fun isVideoFormatSupported(format: Format): Boolean = encoders.isVideoFormatSupported(format)
        override fun audioNeedsEncoding(): Boolean = encoders.audioNeedsEncoding()
        override fun videoNeedsEncoding(): Boolean = encoders.videoNeedsEncoding()
    }

    /** An encoder whose AAC output format carries the priming as its encoder delay. */
    private class Primed(private val codec: Codec) : Codec by codec {
        @Throws(ExportException::class)
        override fun getOutputFormat(): Format? {
            val f = codec.outputFormat ?: return null
            return if (f.sampleMimeType == MimeTypes.AUDIO_AAC && f.encoderDelay == 0)
                f.buildUpon().setEncoderDelay(AAC_LC_PRIMING).build() else f
        }
    }
}
