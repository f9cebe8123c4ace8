// Stand-in for the asset hosts (fonts, sounds, academy manifests, previews, models, graphics):
// plain placeholder files made here. Fonts are a copy of the machine's DejaVu Sans, images a
// small grey picture, sounds a second of silence (WAV), JSON an empty manifest, each finder model
// Vision names (face, pose, hand, segment) zero bytes of the exact size Vision checks, streamed as
// asked and never stored; a preview video has no placeholder and answers 404, as a missing file would.
package standin

import com.rentaro.app.ai.Vision
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import okio.BufferedSink

class Assets {
    private val hosts = setOf(
        "font-proxy.example", "previews.example", "static.video-app.example", "assets.example",
        "sounds.example", "studio.example", "fonts.studio.example", "site.example",
    )
    private val models = listOf(Vision.FACE, Vision.POSE, Vision.HAND, Vision.SEGMENT).associateBy { it.file }

    fun handle(c: Call): MockResponse? {
        if (c.host !in hosts || c.method != "GET") return null
        val name = c.path.substringAfterLast('/').lowercase()
        return when {
            c.host == "font-proxy.example" || name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".woff2") ->
                File(FONT).takeIf { it.isFile }?.let { Reply.bytes(200, "font/ttf", it.readBytes()) }
                    ?: Reply.json(404, "{}")
            name.endsWith(".json") -> Reply.json(200, "{}")
            name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".webp") -> Reply.bytes(200, "image/png", picture())
            name.endsWith(".m4a") || name.endsWith(".wav") || name.endsWith(".mp3") -> Reply.bytes(200, "audio/wav", silence())
            name in models -> zeros(models.getValue(name).bytes)
            else -> Reply.json(404, """{"error":"No placeholder for ${c.path}"}""")
        }
    }

    /** [n] zero bytes, written while the client reads them. */
    private fun zeros(n: Long): MockResponse = MockResponse.Builder().code(200)
        .addHeader("Content-Type", "application/octet-stream").body(object : MockResponseBody {
            override val contentLength = n
            override fun writeTo(sink: BufferedSink) {
                val chunk = ByteArray(65_536)
                var left = n
                while (left > 0) { val k = minOf(left, chunk.size.toLong()).toInt(); sink.write(chunk, 0, k); left -= k }
            }
        }).build()

    private fun picture(): ByteArray {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, 0x808080)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** One second of 16 kHz mono PCM16 silence. */
    private fun silence(): ByteArray {
        val n = 16_000 * 2
        val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n)
        return b.array()
    }

    companion object {
        const val FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
    }
}
