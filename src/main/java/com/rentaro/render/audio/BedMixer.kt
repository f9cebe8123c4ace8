package com.rentaro.render.audio

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import com.rentaro.core.model.AiEdit
import com.rentaro.core.model.AudioItem
import com.rentaro.core.model.AudioItems
import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Music
import com.rentaro.core.model.Project
import com.rentaro.core.model.Sfx
import com.rentaro.core.model.clipsOrFull
import com.rentaro.core.model.outDurationMs
import com.rentaro.core.model.segments
import java.io.File
import java.io.IOException
import kotlin.math.abs

/**
 * The whole sound mixer: the source's own sound, the timed effects, the
 * library rows and overlays, and the music beside the voice, ducked under
 * speech. Everything is summed in one pass into one WAV file.
 */
object BedMixer {

  private const val TAG = "RentaroMix"
  private const val RATE = 48000

  data class Result(val file: File, val durationMs: Long, val sources: Int, val missing: List<String>, val peak: Float)

  /**
   * Whether the export needs a mix at all, rather than the source's own sound
   * as it is.
   */
  fun needed(p: Project): Boolean {
    val clips = p.timeline.clips
    val single = clips.singleOrNull()
    if (clips.isNotEmpty()) {
      // Any retiming, volume curve, fade or trim of the main track needs the mixer.
      if (single == null || single.mediaId != null || single.freezeAt != null ||
        single.inMs > 1 || single.outMs < p.durationMs - 1 ||
        MainTrack.clipSpeed(single) != 1f || single.curve != null || MainTrack.clipGain(single) != 1f ||
        single.inFadeMs != 0L || single.outFadeMs != 0L
      ) return true
      if (single.kf?.get("gain")?.isNotEmpty() == true) return true
      if (single.sound != null) return true
    }
    /**
     * Muting the source's sound also requires a mix.
     */
    if (!p.canvas.videoSound) return true
    if (p.timeline.sfx.isNotEmpty()) return true
    if (Music.chosenBed(p) != null) return true
    if (p.timeline.audio.isNotEmpty()) return true
    if (AiEdit.lookSfx(p).isNotEmpty()) return true
    // An overlay with its own sound (a camera clip, a voice note) plays under
    // the ambience. Images carry no sound, so they never force a mix.
    return p.timeline.overlays.any { o ->
      if (o.gain <= 0f) false
      else {
        val asset = p.timeline.media.firstOrNull { a -> a.id == o.mediaId }
        // An overlay whose asset isn't in the media list counts as having sound here.
        asset?.kind != com.rentaro.core.model.MediaKind.IMAGE
      }
    }
  }

  fun bedNeeded(p: Project): Boolean = needed(p)

  /** A cache key over everything the mix depends on. */
  fun key(p: Project): String {
    val t = p.timeline
    val parts = listOf<Any?>(
      "mix2", p.sourcePath, p.durationMs, p.canvas.videoSound, t.clips,
      t.media.map { it.id to it.path },
      t.sfx, t.sfxLevel, t.musicChoice, t.musicLevel, t.audio,
      Music.chosenBed(p)?.id,
      if (t.musicChoice == "auto" && Music.chosenBed(p) != null) p.aiEdit.cues else null,
      if (t.musicChoice == "auto" && Music.chosenBed(p) != null) p.aiEdit.score else null,
      if (Music.chosenBed(p) != null) {
        // These mirror the inputs of Music.loops, which changes where the bed starts.
        listOf(p.style.templateId.startsWith("ae_"), p.aiEdit.closing, p.durationMs >= 6000.0)
      } else null,
      t.overlays.map { listOf(it.mediaId, it.startMs, it.durationMs, it.inMs, it.speed, it.gain) },
      // Word timings matter only when something is placed on or ducks under words.
      if (t.sfx.any { it.wordId != null } || Music.chosenBed(p) != null || t.audio.any { it.duck != null }) {
        // Words are left out otherwise, so editing them doesn't change the key of a mix that
        // ignores them.
        p.transcript?.words?.map { Triple(it.id, it.startMs, it.endMs) }
      } else null,
    )
    val look = AiEdit.lookSfx(p).ifEmpty { null }
    // Look effects are appended only when present, so a project without them keeps the same key.
    val all = if (look != null) parts + listOf(look) else parts
    // The leading literal is part of the hash, so changing it changes every key.
    return all.hashCode().toString(16)
  }

  /**
   * How much of the song the mix plays, in ms, plus a margin; [warm] and the
   * mix cap the decode by it.
   */
  private fun musicSpanMs(p: Project, s: Music.Score?): Long {
    val outSec = p.outDurationMs() / 1000.0
    val span = if (s != null) s.from + maxOf(0.0, outSec - s.start)
      else outSec + (if (Music.loops(p.style.templateId.startsWith("ae_"), p.aiEdit.closing, p.durationMs / 1000.0, null)) 2.0 else 0.0)
    // With from = 10 s, start = 3 s and a 30 s output, the span is 10 + 27 = 37 s, so the decode
    // is capped at 38500 ms.
    return Math.round(span * 1000) + 1500
  }

  /** Cache key of a score's decoded PCM. */
  private fun scoreKey(s: Music.Score): String {
    // Taking the hash as unsigned keeps a minus sign out of the file name.
    val h = s.src.hashCode().toUInt().toString(16)
    return "score_$h"
  }

  /**
   * Fetches the chosen music and decodes it into the PCM cache: the score when
   * the timeline uses one, else the library track.
   *
   * Both the fetch and the decode are timed; `lastWarm` shows them.
   */
  fun warm(context: Context, p: Project): Pair<String?, Long> {
    val t0 = android.os.SystemClock.elapsedRealtime()
    val bed = Music.chosenBed(p) ?: return null to 0L
    val cacheDir = File(context.cacheDir, "pcm").apply { mkdirs() }
    var fetchMs = 0L
    var decodeMs = 0L
    var decodedMs = 0L

    /** Fetch, decode and cache one track. */
    fun warmDec(key: String, fetch: () -> File?, spanMs: Long): Boolean {
      val f0 = android.os.SystemClock.elapsedRealtime()
      val src = fetch()
      fetchMs += android.os.SystemClock.elapsedRealtime() - f0
      if (src == null || !src.exists()) return false
      val d0 = android.os.SystemClock.elapsedRealtime()
      // This name must match the one pcmOf builds from the same key, or the mix won't find the
      // warmed file and decodes again.
      val name = key.replace(Regex("[^A-Za-z0-9_]"), "_") + ".s16"
      val pcm = Pcm.of(src, File(cacheDir, name), spanMs)
      pcm?.close()                 // the mix re-reads it from the file cache
      decodeMs += android.os.SystemClock.elapsedRealtime() - d0
      decodedMs = spanMs
      return pcm != null
    }

    // This must choose the score the same way mix does, or the file warmed here isn't the one the
    // mix reads.
    val score = if (p.timeline.musicChoice == "auto") Music.scoreOf(p.aiEdit.score) else null
    var tag: String? = null
    var warmed = false
    score?.let {
      warmed = warmDec(scoreKey(it), { SoundFiles.score(context, it.src) }, musicSpanMs(p, it))
      if (warmed) tag = "score"
    }
    // When the score can't be fetched or decoded, the library track is warmed instead, matching
    // the fallback in mix.
    if (!warmed) {
      warmed = warmDec("music_${bed.id}", { SoundFiles.music(context, bed.id) }, musicSpanMs(p, null))
      if (warmed) tag = "bed"
    }
    lastWarm = "${tag ?: "none"}: fetched ${fetchMs} ms, decoded ${decodeMs} ms for ${decodedMs} ms of it"
    return tag to (android.os.SystemClock.elapsedRealtime() - t0)
  }

  @Volatile var lastWarm: String = ""
  @Volatile var lastStages: String = ""

  @Throws(IOException::class)
  fun mix(context: Context, p: Project, out: File): Result {
    val t0 = System.currentTimeMillis()
    val segs = segments(p)
    val chain = clipsOrFull(p)
    val durMs = p.outDurationMs()
    // The product is taken as a Long because 48000 × durMs overflows an Int past about 44.7 s. A
    // 12500 ms output gives 600000 frames.
    val total = (RATE.toLong() * durMs / 1000).toInt()
    val cache = File(context.cacheDir, "pcm").apply { mkdirs() }
    val memo = HashMap<String, Pcm?>()
    val missing = ArrayList<String>()
    val sources = ArrayList<Source>()
    val processed = HashMap<Pair<String?, com.rentaro.core.model.SoundChain?>, Pair<Pcm, Int>?>()

    // The music is fetched and decoded on its own thread while the source's
    // own sound is prepared here.
    var musicWarmMs = 0L
    val warmer = if (Music.chosenBed(p) != null) {
      java.util.concurrent.FutureTask {
        val w0 = System.currentTimeMillis()
        // A failing warm is swallowed here. The mix then decodes the music itself through pcmOf.
        runCatching { warm(context, p) }
        musicWarmMs = System.currentTimeMillis() - w0
      }.also { t -> Thread(t, "rentaro-music").apply { priority = 9 }.start() }
    } else null

    // The source's own sound, segment by segment.
    if (p.canvas.videoSound) {
      for (s in segs) {
        if (s.still || s.gain <= 0) continue
        val pcm = mediaPcm(p, memo, missing, cache, s.mediaId) ?: continue
        val clip = chain.getOrNull(s.clip)
        val proc = processedPcm(processed, p, context, s.mediaId, clip?.sound)
        sources.add(MainSeg(s, clip, pcm, proc))
      }
    }
    val beat = System.currentTimeMillis()

    // Timed effects, placed against the transcript's words.
    val words = p.transcript?.words ?: emptyList()
    val sfxLib = Sfx.resolve(p.timeline.sfx + com.rentaro.core.model.AiEdit.lookSfx(p), words, p.timeline.sfxLevel)
    for (cue in com.rentaro.core.sfx.SfxSchedule.schedule(sfxLib, segs, durMs)) {
      val pcm = pcmOf(memo, missing, cache, "sfx_${cue.sfxId}", SoundFiles.sfx(context, cue.sfxId), Long.MAX_VALUE)
                ?: continue
      sources.add(SfxCueSource(cue, pcm))
    }

    // Wait for the music thread, at most two minutes.
    val w0 = System.currentTimeMillis()
    // A timeout or failure is ignored, and the export goes on without waiting further.
    runCatching { warmer?.get(120, java.util.concurrent.TimeUnit.SECONDS) }
    val warmWaitMs = System.currentTimeMillis() - w0
    // The bed and the rows duck under the source's speech.
    val speech = com.rentaro.core.model.AudioItems.speechSpans(words, segs)

    // The bed: the score when the timeline uses it, else the library track.
    val bed = Music.chosenBed(p)
    if (bed != null) {
      val score = if (p.timeline.musicChoice == "auto") Music.scoreOf(p.aiEdit.score) else null
      val scorePcm = score?.let {
        pcmOf(memo, missing, cache, scoreKey(it), SoundFiles.score(context, it.src), musicSpanMs(p, it))
      }
      val pcm = scorePcm ?: pcmOf(memo, missing, cache, "music_${bed.id}", SoundFiles.music(context, bed.id), musicSpanMs(p, null))
      if (pcm != null) {
        val spanSec = speech.map { it.first / 1000.0 to it.second / 1000.0 }
        sources.add(
          if (score != null && scorePcm != null) MusicSource(scorePcm, minOf(1f, p.timeline.musicLevel * 0.25f), Music.speechSpans(spanSec), durMs / 1000.0, cuesOnEdit(p, segs), false, score)
          else MusicSource(
            pcm, minOf(1f, p.timeline.musicLevel * 0.25f), Music.speechSpans(spanSec), durMs / 1000.0,
            if (p.timeline.musicChoice == "auto") cuesOnEdit(p, segs) else emptyList(),
            Music.loops(p.style.templateId.startsWith("ae_"), p.aiEdit.closing, p.durationMs / 1000.0, score),
          ),
        )
      }
    }

    // Sound rows on the timeline, each with its own trim, speed and place.
    for (item in p.timeline.audio) {
      val pcm = mediaPcm(p, memo, missing, cache, item.mediaId) ?: continue
      val proc = processedPcm(processed, p, context, item.mediaId, item.sound)
      sources.add(RowSource(item, pcm, speech, proc))
    }

    // Overlays with their own recorded sound (a camera clip, a voice note).
    // Images, silent assets and overlays without an asset carry no sound,
    // unless they show the main source.
    for (o in p.timeline.overlays) {
      if (o.gain <= 0f) continue
      val asset = p.timeline.media.firstOrNull { it.id == o.mediaId }
      // Overlays showing "main" pass without an asset, because mediaPcm maps them to the project
      // source.
      if (o.mediaId != "main" && (asset == null || asset.kind == com.rentaro.core.model.MediaKind.IMAGE || asset.silent)) continue
      val pcm = mediaPcm(p, memo, missing, cache, o.mediaId) ?: continue
      // An overlay plays as a row with no ducking and no sound chain.
      val item = com.rentaro.core.model.AudioItem(o.id, o.mediaId, o.startMs, o.durationMs, o.inMs, o.speed, o.gain)
      sources.add(RowSource(item, pcm, null, null))
    }
    val decoded = System.currentTimeMillis()

    out.parentFile?.mkdirs()
    // 4800 frames is 100 ms at 48 kHz. The buffer holds them as interleaved left and right.
    val block = 4800
    val buf = FloatArray(block * 2)
    var peak = 0f
    try {
    WavWriter(out).use { w ->
      var f = 0
      while (f < total) {
        val n = minOf(block, total - f)
        // Only the first n frames are cleared, since the last block may be shorter.
        buf.fill(0f, 0, n * 2)
        for (s in sources) s.add(buf, f, n)
        for (i in 0 until n) {
          val l = limit(buf[i * 2])
          val r = limit(buf[i * 2 + 1])
          peak = maxOf(peak, abs(l), abs(r))
          w.write(l, r)
        }
        f += n
      }
    }
    } finally {
    memo.values.forEach { it?.close() }
    processed.values.forEach { it?.first?.close() }
    }
    val ms = System.currentTimeMillis() - t0
    Log.i(TAG, "mixed ${sources.size} sources, ${durMs} ms in ${ms} ms; missing=$missing peak=$peak")
    lastStages = "the video's sound ${beat - t0} ms, the music beside it $musicWarmMs ms " +
      "($lastWarm; waited for it $warmWaitMs ms), mixed and written ${System.currentTimeMillis() - decoded} ms"
    return Result(out, durMs, sources.size, missing, peak)
  }

  /** Decode-or-cache one asset as canonical PCM. Null when its sound is gone. */
  private fun pcmOf(
    memo: HashMap<String, Pcm?>, missing: ArrayList<String>,
    cache: File, key: String, src: File?, maxMs: Long = Long.MAX_VALUE,
  ): Pcm? = memo.getOrPut(key) {
    if (src == null || !src.exists()) {
      missing.add(key)
      null
    } else {
      val name = key.replace(Regex("[^A-Za-z0-9_]"), "_") + ".s16"
      // The span cap rides the decode itself, the same whether the file was
      // warmed earlier or is decoded here.
      Pcm.of(src, File(cache, name), maxMs)
    }
  }

  /**
   * PCM for one media asset: the project source or a timeline asset. Null when
   * that asset's sound is unavailable (a deleted or missing file); the caller
   * drops that one source and every other track still mixes.
   */
  private fun mediaPcm(
    p: Project, memo: HashMap<String, Pcm?>, missing: ArrayList<String>,
    cache: File, mediaId: String?,
  ): Pcm? {
    if (mediaId != null && mediaId != "main") {
      val asset = p.timeline.media.firstOrNull { it.id == mediaId }
      // An id not in the media list yields null without being recorded as missing.
      return if (asset == null) null
             else pcmOf(memo, missing, cache, "m_${asset.id}", File(asset.path))
    }
    // A null id means the project source.
    return pcmOf(memo, missing, cache, "main_${p.id}", File(p.sourcePath))
  }

  /**
   * The processed sound of one source: its sound chain applied, paired with its
   * first kept source frame, which the readers subtract from their read
   * position. Null when no chain is set or its source can't be located; the
   * raw sound is used then. Built once per source and chain, and a failure is
   * logged instead of breaking the export.
   */
  private fun processedPcm(
    map: HashMap<Pair<String?, com.rentaro.core.model.SoundChain?>, Pair<Pcm, Int>?>,
    p: Project, context: Context, mediaId: String?, chain: com.rentaro.core.model.SoundChain?,
  ): Pair<Pcm, Int>? {
    // An empty chain is treated the same as no chain.
    if (chain == null || chain.steps.isEmpty()) return null
    return map.getOrPut(mediaId to chain) {
      val (src, id) = SoundChains.sourceOf(p, mediaId) ?: return@getOrPut null
      runCatching { SoundChains.make(context, src, SoundChains.pcmCache(context, id), chain) }
        .onFailure { android.util.Log.w(TAG, "processed sound failed: ${chain.processed}", it) }
        .getOrNull()?.let { f -> Pcm.raw(f)?.let { it to SoundChains.startFrame(chain) } }
    }
  }

  /**
   * Soft limiter. Unity below 0.9, then a tanh knee that compresses the overs
   * smoothly (f'(0.9)=1, f saturates to 1.0), so a hot stack bends into the
   * ceiling instead of clipping hard.
   */
  private fun limit(x: Float): Float {
    val a = abs(x)
    if (a <= 0.9f) return x
    // A sample of 1.0 comes out as 0.9 + 0.1·tanh(1) ≈ 0.976, and 2.0 as about 0.9999, so the
    // output never reaches ±1.0.
    val y = 0.9f + 0.1f * Math.tanh(((a - 0.9f) / 0.1f).toDouble()).toFloat()
    return if (x < 0f) -y else y
  }

  private interface Source { fun add(buf: FloatArray, frame0: Int, count: Int) }

  /** The music bed beside the speech, ducked around source voice. */
  private class MusicSource(
    val pcm: Pcm, val gain: Float,
    val speech: List<Pair<Double, Double>>, val durSec: Double,
    val cues: List<Music.Cue> = emptyList(),
    val loop: Boolean = false,
    val score: Music.Score? = null,
  ) : Source {
    /**
     * A looping library track starts 2 s into the song. musicSpanMs adds the same 2 s to the
     * decode when Music.loops is true.
     */
    private val lead = if (loop) Math.round(2.0 * RATE).toInt() else 0
    // The score is at `from` when the output reaches `start`, then advances
    // with the output.
    private val scoreFrom = if (score != null) Math.round(score.from * RATE).toInt() else 0
    private val scoreStart = if (score != null) Math.round(score.start * RATE).toInt() else 0
    override fun add(buf: FloatArray, frame0: Int, count: Int) {
      if (pcm.frames == 0) return
      var g = 0.0
      for (i in 0 until count) {
        val f = frame0 + i
        // The gain curve is walked every 48 frames (1 ms).
        if (i % 48 == 0) g = Music.gainAt(gain, speech, f.toDouble() / RATE, durSec, cues, loop, score)
        if (g <= 0.0) continue
        val src = if (score == null) (f + lead) % pcm.frames
                  // Past the score's end it loops back to `from`.
                  else {
                    // With from = 10 s and start = 3 s, output second 3 reads score frame 480000.
                    // Frames more than `from` before `start` give a negative m and are skipped
                    // below.
                    val m = f - scoreStart + scoreFrom
                    when {
                      m < pcm.frames -> m
                      // A decode no longer than `from` has nothing after it to loop, so the whole
                      // file loops instead.
                      pcm.frames > scoreFrom -> scoreFrom + Math.floorMod(m - scoreFrom, pcm.frames - scoreFrom)
                      else -> Math.floorMod(m, pcm.frames)
                    }
                  }
        if (src < 0) continue
        buf[i * 2] += (pcm.left(src) * g).toFloat()
        buf[i * 2 + 1] += (pcm.right(src) * g).toFloat()
      }
    }
  }

  /** A sound row: its own region, speed and place on the output clock. */
  private class RowSource(
    val item: AudioItem, val pcm: Pcm,
    val speech: List<Pair<Double, Double>>?, proc: Pair<Pcm, Int>? = null,
  ) : Source {
    private val procPcm = proc?.first
    private val procStart = proc?.second ?: 0
    val x0 = (item.startMs * RATE / 1000).toInt()
    val x1 = ((item.startMs + item.durationMs) * RATE / 1000).toInt()
    override fun add(buf: FloatArray, frame0: Int, count: Int) {
      var g = 0.0
      val a = maxOf(x0, frame0)
      val b = minOf(x1, frame0 + count)
      for (f in a until b) {
        // Gain walks every 64 frames; the source read walks every sample.
        if ((f - a) % 64 == 0) g = AudioItems.gainAt(item, f.toDouble() * 1000 / RATE, speech)
        if (g <= 0.0) continue
        // The read position is computed from the row's start, never
        // accumulated, so a speed other than 1 can't drift.
        val src = (RATE.toLong() * item.inMs / 1000 + (f - x0).toDouble() * item.speed).toInt()
        if (src < 0 || src >= pcm.frames) continue
        val o = (f - frame0) * 2
        // The processed sound is read only inside its own range, shifted by its first kept frame.
        // Outside that range the raw sound is used.
        val ppm = procPcm?.takeIf { src - procStart in 0 until it.frames }
        buf[o] += ((ppm?.left(src - procStart) ?: pcm.left(src)) * g).toFloat()
        buf[o + 1] += ((ppm?.right(src - procStart) ?: pcm.right(src)) * g).toFloat()
      }
    }
  }

  /**
   * The source's own sound inside one output segment, time-stretched when the
   * segment's speed isn't 1×.
   */
  private class MainSeg(
    val seg: EditSeg,
    val clip: MainClip?,
    val pcm: Pcm,
    proc: Pair<Pcm, Int>? = null,
  ) : Source {
    val startFrame = (seg.outA * RATE / 1000.0).toInt()
    val endFrame = (seg.outB * RATE / 1000.0).toInt()
    // The processed sound of this clip when a chain is set (its head trim is
    // `procStart`, subtracted from every read), else the raw source audio.
    private val procPcm = proc?.first
    private val procStart = proc?.second ?: 0
    private fun left(i: Int) = procPcm?.takeIf { i - procStart in 0 until it.frames }?.left(i - procStart) ?: pcm.left(i)
    private fun right(i: Int) = procPcm?.takeIf { i - procStart in 0 until it.frames }?.right(i - procStart) ?: pcm.right(i)
    private val stretched: FloatArray? by kotlin.lazy {
      // Speeds within 0.1% of 1× play unstretched.
      if (abs(seg.speed - 1.0) < 0.001) null else stretch()
    }

    private fun stretch(): FloatArray {
      val srcA = (seg.srcA * RATE / 1000.0).toInt().coerceIn(0, pcm.frames)
      // Both ends are clamped into the decode, and srcB is kept at or after srcA.
      val srcB = (seg.srcB * RATE / 1000.0).toInt().coerceIn(srcA, pcm.frames)
      val proc = SonicAudioProcessor()
      proc.setSpeed(seg.speed.toFloat())
      proc.setPitch(1f)
      proc.configure(AudioProcessor.AudioFormat(RATE, 2, C.ENCODING_PCM_16BIT))
      proc.flush(AudioProcessor.StreamMetadata.DEFAULT)
      // The buffer is sized to the output span. Any extra output from the processor is dropped,
      // and a shortfall stays silent.
      val out = FloatArray(((endFrame - startFrame).coerceAtLeast(0)) * 2)
      var at = 0
      fun drain() {
        val b = proc.output
        // Take what the processor has, up to the output's size; the rest is dropped.
        while (b.remaining() >= 4 && at < out.size) {
          // Each frame is two 16-bit shorts, which is 4 bytes.
          out[at++] = b.short / 32768f
          out[at++] = b.short / 32768f
        }
        // Bytes that don't fit are discarded so the processor's buffer is fully consumed.
        while (b.hasRemaining()) b.get()
      }
      val chunk = 4096
      val src = java.nio.ByteBuffer.allocateDirect(chunk * 4).order(java.nio.ByteOrder.nativeOrder())
      var f = srcA
      while (f < srcB) {
        val n = minOf(chunk, srcB - f)
        src.clear()
        for (i in 0 until n) {
          src.putShort((left(f + i) * 32767f).toInt().toShort())
          src.putShort((right(f + i) * 32767f).toInt().toShort())
        }
        src.flip()
        // queueInput may take only part of the chunk, so it is fed again after each drain.
        while (src.hasRemaining()) {
          proc.queueInput(src)
          drain()
        }
        f += n
      }
      proc.queueEndOfStream()
      // After end of stream the tail is drained in a bounded number of passes.
      repeat(64) { drain() }
      return out
    }

    override fun add(buf: FloatArray, frame0: Int, count: Int) {
      val a = maxOf(startFrame, frame0)
      val b = minOf(endFrame, frame0 + count)
      if (b <= a) return
      // The stretch runs on the first call that overlaps this segment.
      val st = stretched
      var g = 0.0
      for (f in a until b) {
        // Gain walks every 64 frames; the sample walks every frame.
        if ((f - a) % 64 == 0) g = MainTrack.segGainAt(seg, clip, f.toDouble() * 1000 / RATE)
        if (g <= 0.0) continue
        val l: Float; val r: Float
        if (st != null) {
          val sf = (f - startFrame) * 2
          if (sf + 1 >= st.size) continue
          l = st[sf]; r = st[sf + 1]
        } else {
          val sf = (seg.srcA * RATE / 1000.0).toInt() + (f - startFrame)
          if (sf < 0 || sf >= pcm.frames) continue
          l = left(sf); r = right(sf)
        }
        val o = (f - frame0) * 2
        buf[o] += (l * g).toFloat()
        buf[o + 1] += (r * g).toFloat()
      }
    }
  }

  /** A timed effect through its own envelope. */
  private class SfxCueSource(val cue: com.rentaro.core.sfx.SfxSchedule.Cue, val pcm: Pcm) : Source {
    /**
     * offsetMs delays the start, but reads are counted from startMs. An offset of 100 ms therefore
     * begins at effect frame 4800, skipping its head.
     */
    val startFrame = ((cue.startMs + cue.offsetMs) * RATE / 1000).toInt()
    val endFrame = ((cue.startMs + cue.offsetMs + cue.playMs) * RATE / 1000).toInt()
    override fun add(buf: FloatArray, frame0: Int, count: Int) {
      val a = maxOf(startFrame, frame0)
      val b = minOf(endFrame, frame0 + count)
      for (f in a until b) {
        val sf = f - (cue.startMs * RATE / 1000).toInt()
        if (sf < 0 || sf >= pcm.frames) continue
        val g = cue.gain * com.rentaro.core.sfx.SfxSchedule.envelope(cue, sf.toDouble() * 1000 / RATE)
        val o = (f - frame0) * 2
        buf[o] += (pcm.left(sf) * g).toFloat()
        buf[o + 1] += (pcm.right(sf) * g).toFloat()
      }
    }
  }

  /** Maps the music cues onto output time through the kept segments. */
  private fun cuesOnEdit(p: Project, segs: List<EditSeg>): List<Music.Cue> {
    val out = ArrayList<Music.Cue>()
    for (c in Music.cuesOf(p.aiEdit.cues)) {
      // Cues whose source time falls in a cut-out part are dropped.
      val t = MainTrack.srcToOut(segs, c.at * 1000.0)?.div(1000.0) ?: continue
      // When the end falls in a cut, the cue keeps its original length from its mapped start.
      val u = c.until?.let { MainTrack.srcToOut(segs, it * 1000.0)?.div(1000.0) ?: (t + (it - c.at)) }
      // An end that isn't after the start is dropped.
      out.add(Music.Cue(t, c.cue, u?.takeIf { it > t }))
    }
    // Reordered segments can put cues out of order, so they are sorted by output time.
    return out.sortedBy { it.at }
  }
}
