// Stand-in for the tutorial lessons' host (static.video-app.example/academy): the lesson manifest
// per language, listing the app's own lessons (Academy.LESSONS) under the keys the app reads, each
// with a placeholder video: stubs/server/lesson.mp4, two seconds of one plain colour, whose length
// the manifest gives. Thumbnails are Assets.kt's plain picture. The lessons' ids and the language
// codes are blank in the app's code, so they are blank here too.
package standin

import com.rentaro.app.ui.academy.Academy
import java.io.File
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse

class AcademyMedia {
    private val video by lazy { File(StandInServer.DIR, "lesson.mp4").readBytes() }

    fun handle(c: Call): MockResponse? {
        if (c.host != "static.video-app.example" || c.method != "GET" || !c.path.startsWith("/academy/")) return null
        val name = c.path.substringAfterLast('/')
        return when {
            name.startsWith("manifest.") && name.endsWith(".json") -> manifest(name.removePrefix("manifest.").removeSuffix(".json"))
            name.endsWith(".mp4") -> Reply.bytes(200, "video/mp4", video)
            else -> null
        }
    }

    private fun manifest(lang: String) = Reply.json(200, buildJsonObject {
        put("lessons", buildJsonArray {
            Academy.LESSONS.forEach { l ->
                add(buildJsonObject {
                    put("", l.id)
                    put("duration", mp4Seconds(video))
                    put("video", "$lang/${l.id}.mp4")
                    put("thumb", "thumbs/$lang/${l.id}.jpg")
                })
            }
        })
    })
}
