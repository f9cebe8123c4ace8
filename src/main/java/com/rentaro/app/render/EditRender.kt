package com.rentaro.app.render

import android.content.Context
import androidx.media3.common.Effect
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Project
import com.rentaro.core.model.segments
import com.rentaro.render.FrameRenderer
import com.rentaro.render.audio.BedMixer
import com.rentaro.render.audio.BedMux
import com.rentaro.render.edit.EditClock
import com.rentaro.render.edit.ProjectComposition
import com.rentaro.render.export.LocalExporter
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Builds and runs edit exports: the edit clock, the mixed sound bed, PIP proxy substitution and the
 * export paths.
 */
object EditRender {

    /** Wraps [r] in an [EditClock] unless the main track plays the source unchanged. */
    fun onEditClock(p: Project, r: FrameRenderer): FrameRenderer =
        if (MainTrack.isIdentity(p.timeline.clips, p.durationMs)) r
        else EditClock(segments(p), r)

    /** Whether the bed WAV for the project's current mix is already on disk. */
    fun bedReady(p: Project, dir: File): Boolean {
        // 44 bytes is the size of a canonical WAV header, so a longer file holds at least some
        // sample data.
        val f = File(dir, "bed_${p.id}_${BedMixer.key(p)}.wav"); return f.exists() && f.length() > 44
    }

    /** One lock per bed directory and project. */
    private val bedLocks = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /**
     * Mixes the project's bed once and keeps the WAV under a key of the bed state; a WAV already there
     * is returned as is. Returns null when the project needs no bed.
     *
     * The mix is written to a thread-qualified .part file and moved in atomically; a failed move is
     * retried once. A mix missing a score track is kept under a one-off name and not cached.
     */
    fun bed(context: Context, p: Project, dir: File): BedMixer.Result? = synchronized(
        bedLocks.getOrPut(dir.absolutePath + "/" + p.id) { Any() }
    ) {
        if (!BedMixer.bedNeeded(p)) null else {
            val bed = File(dir, "bed_${p.id}_${BedMixer.key(p)}.wav")
            // A WAV already on disk is returned with zero stats and an empty missing list, because
            // no mix ran.
            if (bed.exists() && bed.length() > 44) BedMixer.Result(bed, 0, 0, emptyList(), 0f)
            else {
                var moveFailures = 0
                while (true) {
                    dir.mkdirs()
                    // The thread id and nanoTime keep concurrent writers apart. The name has no
                    // "_" after the id, so the cleanup after a move never matches an in-flight
                    // .part file.
                    val part = File(dir, "bed_${p.id}.part${android.os.Process.myTid()}_${System.nanoTime()}")
                    try {
                        val mixed = BedMixer.mix(context, p, part)
                        // A mix missing a score track is not cached under the bed key.
                        if (mixed.missing.any { it.startsWith("score_") }) {
                            val bad = File(dir, "bed_${p.id}_noscore${System.nanoTime()}.wav")
                            Files.move(part.toPath(), bad.toPath(), StandardCopyOption.REPLACE_EXISTING)
                            return@synchronized mixed.copy(file = bad)
                        }
                        try {
                            Files.move(
                                part.toPath(), bed.toPath(),
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                            )
                        } catch (moveError: Exception) {
                            // Retry once; a second failed move gives up.
                            android.util.Log.w("RentaroMix", "the mix ${part.name} could not be moved in (exists=${part.exists()})", moveError)
                            // The first failure falls through to continue and remixes; the second
                            // is thrown with the move error as its cause.
                            if (++moveFailures >= 2) {
                                throw IllegalStateException("the mixed sound could not be kept: ${moveError.message}", moveError)
                            }
                            continue
                        }
                        // Once the new bed is in place, every other bed for this project is
                        // deleted, including older keys and noscore files. Only the current key is
                        // left.
                        dir.listFiles { f -> f.name.startsWith("bed_${p.id}_") && f.name != bed.name }
                            ?.forEach { it.delete() }
                        return@synchronized mixed.copy(file = bed)
                    } finally {
                        // After a successful move the .part file is gone and this does nothing. On
                        // a retry it discards the failed file, and the next pass mixes again under
                        // a fresh name.
                        part.delete()
                    }
                }
                null
            }
        }
    }

    /** The composition for one video pass, with PIP layers sampled through [pipPath]. */
    fun composition(
        context: Context, p: Project, w: Int, h: Int,
        layers: List<FrameRenderer>, file: File?, last: List<Effect> = emptyList(),
    ) = ProjectComposition.build(context, p, w, h, layers, file, false, last, pipPathOf = ::pipPath)

    /** Whether PIP layers may sample a ready preview proxy instead of the source. */
    @Volatile var pipProxy = false
    private val proxyWidth = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /**
     * The path a PIP layer samples: the ready preview proxy when [pipProxy] is on and the proxy is at
     * least [needPx] wide, otherwise [path].
     */
    fun pipPath(path: String, needPx: Double): String =
        if (!pipProxy) path else {
            val f = File(path)
            if (!com.rentaro.app.media.PreviewProxy.isReady(f)) path
            else {
                val proxy = com.rentaro.app.media.PreviewProxy.fileFor(f)
                // A width that cannot be read is cached as 0, so it is not read again and the
                // proxy is never used for that file.
                val upright = proxyWidth.getOrPut(proxy.path) {
                    com.rentaro.app.ai.ScanFrames.uprightSize(proxy.path)?.first ?: 0
                }
                // For example, a proxy 720 px wide serves needPx 640.5 but not needPx 800; the
                // second falls back to the source.
                if (upright > 0 && upright >= needPx) proxy.path else path
            }
        }

    /** Muxes the baked bed into the picture-only video. */
    fun muxBed(videoOnly: File, bed: File, out: File): BedMux.Result = BedMux.mux(videoOnly, bed, out)

    /** Which export path ran and how long each stage took, in milliseconds. */
    data class Stages(val path: String, val mixMs: Long, val exportMs: Long, val joinMs: Long, val totalMs: Long)

    /**
     * Exports the edit. Without a bed to mix, the plain or composed timeline is exported directly.
     * Otherwise the bed is mixed (cached) and exported with the picture in one pass; if that fails, the
     * picture is exported alone and the sound joined afterwards.
     */
    suspend fun exportEdit(
        context: Context, p: Project, w: Int, h: Int,
        passes: List<FrameRenderer>, last: List<Effect>, out: File, bedDir: File,
        request: (androidx.media3.transformer.Composition?, List<FrameRenderer>, File) -> LocalExporter.Request,
        onProgress: (Int) -> Unit,
    ): Pair<LocalExporter.Result, Stages> {
        val started = android.os.SystemClock.elapsedRealtime()
        val exporter = LocalExporter(context)
        if (!BedMixer.bedNeeded(p)) {
            val built = composition(context, p, w, h, passes, null, last)
            val t = android.os.SystemClock.elapsedRealtime()
            // A plain build is exported from the passes with no composition; otherwise the
            // composition is used and the passes are left out.
            val request = request(
                if (built.plain) null else built.composition,
                if (built.plain) passes else emptyList(),
                out,
            )
            val done = exporter.export(request, onProgress)
            val now = android.os.SystemClock.elapsedRealtime()
            // No mix or join ran here, so those stages are 0.
            return done to Stages(
                if (built.plain) "plain" else "composition", 0L, now - t, 0L, now - started)
        }

        val mixStart = android.os.SystemClock.elapsedRealtime()
        val mixed = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            // A bed already baked into the cache's beds folder is copied in rather than mixed again.
            val bedCache = java.io.File(context.cacheDir, "beds")
                .resolve("bed_${p.id}_${com.rentaro.render.audio.BedMixer.key(p)}.wav")
            val dstBed = java.io.File(bedDir, "bed_${p.id}_${com.rentaro.render.audio.BedMixer.key(p)}.wav")
            // The copy goes to a .part file and is renamed in, so dstBed is never seen
            // half-written. Any failure is swallowed, and bed() then finds no WAV and mixes.
            if (!dstBed.exists() && bedCache.exists() && bedCache.length() > 44) runCatching {
                bedDir.mkdirs(); val part = java.io.File(bedDir, dstBed.name + ".part${System.nanoTime()}")
                bedCache.copyTo(part, overwrite = true)
                if (!part.renameTo(dstBed)) part.delete()
            }
            bed(context, p, bedDir)
        } ?: error("The sound could not be mixed.")
        val mixMs = android.os.SystemClock.elapsedRealtime() - mixStart
        val built = ProjectComposition.build(context, p, w, h, passes, mixed.file, true, last, pipPathOf = ::pipPath)
        val mixDone = android.os.SystemClock.elapsedRealtime()
        try {
            val r = request(built.composition, emptyList(), out)
            val res = exporter.export(r, onProgress)
            val now = android.os.SystemClock.elapsedRealtime()
            return res to Stages("composition with the mixed sound", mixMs, now - mixDone, 0L, now - started)
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (e: Exception) {
            android.util.Log.w(
                "RentaroExport",
                "one-pass export with the mixed sound failed; the picture alone and the sound joined after", e)
        }
        // Fallback: the picture alone, then the sound joined.
        val noAudio = java.io.File(out.path + ".picture.mp4")
        val vocalFile = java.io.File(out.path + ".sound.mp4")
        // The intermediate picture and sound files are deleted on both success and failure.
        try {
            val fallback = composition(context, p, w, h, passes, mixed.file, last)
            val pictureStart = android.os.SystemClock.elapsedRealtime()
            val pictureRequest = request(fallback.composition, emptyList(), noAudio)
            val pictureDone = exporter.export(pictureRequest, onProgress)
            val pictureMs = android.os.SystemClock.elapsedRealtime() - pictureStart
            val joinStart = android.os.SystemClock.elapsedRealtime()
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                val voiceDone = runCatching {
                    com.rentaro.render.audio.BedMux.mux(null, mixed.file, vocalFile)
                }
                // If the sound cannot be encoded on its own, the bed is muxed into the picture instead.
                if (voiceDone.isSuccess && vocalFile.length() > 0)
                    // The separately encoded sound is joined to the picture. If encoding failed or
                    // produced an empty file, the raw bed is muxed in directly.
                    com.rentaro.render.audio.BedMux.join(noAudio, vocalFile, out)
                else com.rentaro.render.audio.BedMux.mux(noAudio, mixed.file, out)
            }
            val joinDone = android.os.SystemClock.elapsedRealtime()
            // The picture export's result is returned; the join only rewrites out.
            return pictureDone to Stages("picture, then the sound joined (fallback)", mixMs, pictureMs,
                joinDone - joinStart, joinDone - started)
        } finally { noAudio.delete(); vocalFile.delete() }
    }
}
