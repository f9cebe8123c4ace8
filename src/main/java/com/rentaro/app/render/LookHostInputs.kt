package com.rentaro.app.render

import com.rentaro.core.model.Project
import com.rentaro.core.model.RoomCamera
import com.rentaro.core.room.RoomInput
import com.rentaro.core.room.RoomMeasure
import com.rentaro.render.captions.looks.LookCatalogue
import com.rentaro.render.captions.looks.LookInputs
import com.rentaro.render.captions.looks.contract.UserPhoto
import org.json.JSONArray

/**
 * Builds the thin host-side inputs most looks need: the room-local video camera and the user's
 * project photos.
 *
 * Returns null when neither the template nor any line uses a [LookCatalogue] look.
 */
object LookHostInputs {

    // Parsed photos are cached, keyed on the raw string instance.
    private var photosRaw: String? = null
    private var photosCache: List<UserPhoto>? = null

    fun of(p: Project): LookInputs.Inputs? {
        val hasLook = LookCatalogue.codeOf(p.style.templateId) != null || p.style.lines.values.any {
            // A line without a styleId counts as not using a look.
            LookCatalogue.codeOf(it.styleId ?: return@any false) != null
        }
        if (!hasLook) return null // no catalogue look in use
        val mpid = RoomMeasure.keyOf(p.id, p.width, p.height, p.durationMs)
        // A default RoomCamera means no room camera, so cameraAt is null.
        val cameraAt = p.room.takeIf { it != RoomCamera() }?.let { cfg ->
            { w: Int, h: Int -> RoomInput.cameraFor(cfg, mpid, p.width, p.height, w, h) }
        }
        return LookInputs.Inputs(camera = cameraAt, photos = userPhotos(p.aiEdit.photos))
    }

    /**
     * Keeps photosRaw and photosCache updated together across threads.
     */
    @Synchronized
    private fun userPhotos(json: String?): List<UserPhoto>? {
        if (json == null) return null
        // Identity, not equality: an equal string in a new instance is parsed again.
        if (json === photosRaw) return photosCache
        val parsed = runCatching {
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                val src = o.optString("src")
                if (!src.startsWith("data:image/")) return@mapNotNull null
                UserPhoto(
                    id = o.optString("id", "p$i"),
                    src = src,
                    width = o.optInt("w").takeIf { it > 0 },
                    height = o.optInt("h").takeIf { it > 0 },
                )
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        // Failed or empty parses are cached as null too, so the same string is not parsed again.
        photosRaw = json
        photosCache = parsed
        return parsed
    }
}
