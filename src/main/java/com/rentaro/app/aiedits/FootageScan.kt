package com.rentaro.app.aiedits

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import com.rentaro.app.ai.FrameSampler
import com.rentaro.core.ai.Shots
import com.rentaro.core.model.Project
import com.rentaro.core.model.segments
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The footage as the AI edit reads it on the device: where the shot changes, and one small
 * frame from the middle of each shot. Times are source seconds.
 */
object FootageScan {

    /** [cuts]: the change-of-shot times; [frames]: {t, image} with the image a JPEG data URI. */
    class Scan(val cuts: JSONArray, val frames: JSONArray)

    private const val MAX_LOOKS = 600
    private const val MAX_FRAMES = 24

    /** Changes when the source, its length or the cut of the main track changes. */
    fun keyOf(p: Project): String {
        val cut = p.segments().joinToString(",") { "${Math.round(it.srcA)}-${Math.round(it.srcB)}" }
        return "f1:${p.id}:${Math.round(p.durationMs / 100.0)}:${cut.hashCode().toUInt().toString(16)}"
    }

    /**
     * Looks at the source every 250 ms or more (at most [MAX_LOOKS] looks) at 160 px: a change of
     * shot is a picture jump against the recent ones ([Shots.changed]). Then one 320 px frame is
     * taken from the middle of each shot, at most [MAX_FRAMES] spread over them. Null when no frame
     * reads.
     */
    suspend fun scan(context: Context, p: Project): Scan? {
        val file = File(p.sourcePath)
        if (p.durationMs <= 0 || !file.exists()) return null
        val step = maxOf(250.0, p.durationMs / MAX_LOOKS.toDouble())
        val cuts = ArrayList<Double>()
        var prev: FloatArray? = null
        val recent = ArrayDeque<Double>()
        var read = 0
        FrameSampler.sample(file, FrameSampler.times(0, p.durationMs - 1, step), 160) { f ->
            read++
            val g = Shots.tiny(f.px, f.w, f.h)
            prev?.let { pg ->
                val d = Shots.diff(pg, g)
                if (Shots.changed(d, recent)) cuts.add(f.t / 1000.0)
                recent.addLast(d); if (recent.size > 3) recent.removeFirst()
            }
            prev = g
        }
        if (read == 0) return null
        val bounds = listOf(0.0) + cuts + (p.durationMs / 1000.0)
        val mids = bounds.zipWithNext { a, b -> (a + b) / 2 }
        val picked = if (mids.size <= MAX_FRAMES) mids
            else List(MAX_FRAMES) { mids[it * (mids.size - 1) / (MAX_FRAMES - 1)] }
        val frames = JSONArray()
        FrameSampler.sample(file, picked.map { it * 1000 }, 320) { f ->
            val jpg = ByteArrayOutputStream().also { f.bitmap().compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
            frames.put(JSONObject().put("t", f.t / 1000.0)
                .put("image", "data:image/jpeg;base64," + Base64.encodeToString(jpg, Base64.NO_WRAP)))
        }
        return Scan(JSONArray(cuts.map { Math.round(it * 1000) / 1000.0 }), frames)
    }
}
