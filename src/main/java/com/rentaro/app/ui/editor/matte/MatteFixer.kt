package com.rentaro.app.ui.editor.matte

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.Mode
import com.rentaro.core.model.CutoutFixes
import com.rentaro.core.model.CutoutStroke
import com.rentaro.core.model.MainTrack
import com.rentaro.render.captions.CaptionTemplates
import com.rentaro.render.edit.ClipFrame
import com.rentaro.render.edit.ClipLook
import com.rentaro.render.edit.MaskPlacement
import com.rentaro.render.matte.MaskPack

import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Retouche du détourage : peindre sur l'image, en mode Agrandir, pour garder ou gommer des zones.
 * Chaque tracé est enregistré dans le projet ([CutoutStroke]) avec sa plage horaire.
 */
class MatteFixer(private val ctl: EditorController) {

    /** Dessin armé : actif et en mode Agrandir. */
    val on: Boolean get() = active && ctl.mode == Mode.ENLARGED
    private var active by mutableStateOf(false)
    val available: Boolean get() = ctl.cutout is EditorController.Cutout.Ready

    /** ON = Palmer (rend opaque) / OFF = Gommer (coupe). */
    var keep by mutableStateOf(true)
    /** Taille du pinceau. */
    var size by mutableFloatStateOf(.035f)
    var untilShot by mutableStateOf(true)
    /** Le tracé en cours, coordonnées [u, v…] à plat. */
    var live by mutableStateOf<List<Float>>(emptyList()); private set

    var outside by mutableStateOf(false)

    fun enter() {
        // Playback is paused so that `srcMs()` stays on the frame being painted.
        if (ctl.playing) ctl.togglePlay()
        active = true; outside = false; ctl.mode = Mode.ENLARGED
    }
    fun exit() {
        active = false; live = emptyList()
        if (ctl.mode == Mode.ENLARGED) ctl.mode = Mode.NONE
    }
    /** Désarme le dessin si on a quitté le mode Agrandir. */
    fun left() { if (ctl.mode != Mode.ENLARGED) { active = false; live = emptyList() } }

    fun srcMs() = ctl.track.srcMs()

    /** Une ligne détourée (ou un modèle qui exige le détourage) est-elle à l'écran, à 80 ms près ? */
    fun insideBehind(): Boolean {
        val t = srcMs()
        val cutout = CaptionTemplates.needsCutout(ctl.project.style.templateId)
        // The 80 ms margin on both ends still counts lines that are just about to appear or have
        // just ended.
        return ctl.lines.any { (cutout || it.behind) && t >= it.startMs - 80 && t <= it.endMs + 80 }
    }

    /** Index de la première ligne au premier plan affichée à cet instant, sinon null. */
    fun frontLineAt(): Int? {
        val t = srcMs()
        return ctl.lines.indexOfFirst { !it.behind && t >= it.startMs && t <= it.endMs }.takeIf { it >= 0 }
    }

    fun begin(u: Float, v: Float) { live = listOf(u, v) }
    /** Ajoute un point, sauf s'il est trop près du précédent. */
    fun move(u: Float, v: Float) {
        val pts = live
        // `live` holds flat u,v pairs, so the last two entries are the previous point. Moves under
        // 0.002 UV units are dropped to keep the stroke short.
        if (pts.size >= 2 && hypot((u - pts[pts.size - 2]).toDouble(), (v - pts[pts.size - 1]).toDouble()) < 0.002f) return
        live = pts + listOf(u, v)
    }

    fun end(pack: MaskPack) {
        val pts = live; live = emptyList()
        // Nothing was started with `begin`. A single tap (one pair) is still saved as a stroke.
        if (pts.size < 2) return
        val t = srcMs()
        // A pack reporting 0 fps or less falls back to 30, giving frames of about 33.3 ms.
        val fps = pack.fps.takeIf { it > 0f } ?: 30f
        val frameMs = 1000.0 / fps
        val iv = CutoutFixes.holdRange(t.toDouble(), frameMs, untilShot, pack.faceTrack,
            listOf(0.0 to ctl.project.durationMs.toDouble()))
        // For example, 1234.56 becomes 1234.6.
        fun r1(x: Double) = Math.round(x * 10) / 10.0          // 1 décimale
        val stroke = CutoutStroke(
            id = "fx" + System.currentTimeMillis().toString(36) +
                (1..4).map { "0123456789abcdefghijklmnopqrstuvwxyz"[(Math.random() * 36).toInt()] }.joinToString(""),
            mode = if (keep) "keep" else "remove",
            startMs = r1(iv.first), endMs = r1(iv.second),
            pts = CutoutFixes.simplify(pts),
            r = Math.round(size * 10_000f) / 10_000f,
        )
        // Strokes are appended, so `undo` removes the most recent one.
        ctl.setCutoutFixes(ctl.project.cutoutFixes + stroke)
    }

    fun undo() {
        val fixes = ctl.project.cutoutFixes
        if (fixes.isNotEmpty()) ctl.setCutoutFixes(fixes.dropLast(1))
    }
    /** Retire les retouches qui couvrent l'instant courant. */
    fun reset() {
        val t = srcMs()
        // Bounds are inclusive: a stroke ending exactly at t is removed.
        ctl.setCutoutFixes(ctl.project.cutoutFixes.filter { t < it.startMs || t > it.endMs })
    }

    fun problems(pack: MaskPack) = CutoutFixes.problemFrames(pack.areas)

    /** Saute au prochain accroc, en revenant au premier après le dernier. */
    fun nextSpot(pack: MaskPack) {
        val probs = problems(pack)
        if (probs.isEmpty()) return
        // For example, 1500 ms at 30 fps is frame 45. If no problem frame lies after it, this
        // wraps to the first one.
        val frame = (srcMs() / 1000.0 * pack.fps).roundToInt()
        val target = probs.firstOrNull { it > frame } ?: probs.first()
        ctl.track.outMs((target / pack.fps * 1000.0).toLong())?.let { ctl.seek(it) }
    }

    /** Matrice écran → masque (3×3) et rectangle UV du masque, pour l'aperçu Agrandir :
     *  letterbox quand la piste est identique au source, placement du clip courant sinon. */
    fun outToMask(outW: Int, outH: Int, aspect: Float): Pair<FloatArray, FloatArray> {
        val matrix = FloatArray(9)
        val uv = floatArrayOf(0f, 0f, 1f, 1f)
        val project = ctl.project
        if (MainTrack.isIdentity(project.timeline.clips, project.durationMs)) {
            val s = outW.toFloat() / outH
            val sx = if (aspect > s) s / aspect else 1f
            val sy = if (aspect > s) 1f else aspect / s
            // Stretches screen pixels onto the centred band of the mask. For a 1080×1920 screen
            // and a 16:9 mask, s = 0.5625 and sx ≈ 0.316, so x = 0 maps to u ≈ 0.342 and x = 1080
            // to u ≈ 0.658.
            matrix[0] = sx / outW; matrix[4] = sy / outH; matrix[6] = (1f - sx) / 2f; matrix[7] = (1f - sy) / 2f; matrix[8] = 1f
        } else {
            val track = ctl.track
            val posMs = ctl.positionMs
            val key = MainTrack.clipAtOut(track.clips, track.segs, posMs.toDouble())?.clip
            val span = key?.let { track.spans()[it.id] }
            if (key == null || span == null) {
                // With no clip under the playhead, pixels map straight onto UV 0..1.
                matrix[0] = 1f / outW; matrix[4] = 1f / outH; matrix[8] = 1f
            } else {
                val look = ClipLook(tx = key.tx, kf = key.kf, anim = key.anim, look = key.look, mask = key.mask,
                    clipOutA = span.outA, lenMs = span.outB - span.outA, ai = key.ai,
                    srcAt = { t -> track.srcMs(t.toLong()).toDouble() })
                MaskPlacement.place(ClipFrame(), look, posMs.toDouble(), outW, outH, project.width, project.height,
                    matrix, uv)
            }
        }
        return matrix to uv
    }
}
