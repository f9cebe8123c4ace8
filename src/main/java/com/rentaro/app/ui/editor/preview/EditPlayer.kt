package com.rentaro.app.ui.editor.preview

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Size
import androidx.media3.effect.MultipleInputVideoGraph
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.transformer.CompositionPlayer
import com.rentaro.app.media.PreviewProxy
import com.rentaro.app.render.EditRender
import com.rentaro.app.ui.editor.room.RoomDemo
import com.rentaro.core.model.MediaKind
import com.rentaro.core.model.Project
import com.rentaro.core.model.isPlainVideo
import com.rentaro.core.model.outputSize
import com.rentaro.render.FrameRenderer
import com.rentaro.render.PlayerTime
import com.rentaro.render.ScaledRenderer
import com.rentaro.render.aiedits.FootFraming
import com.rentaro.render.audio.BedMixer
import com.rentaro.render.edit.ProjectComposition
import com.rentaro.render.gpu.BehindSubject
import com.rentaro.render.gpu.LayerCompositorEffect
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The player under the editor: one object that turns the open project into pixels.
 *
 * A plain video without a sound bed plays from its preview file with ExoPlayer. Anything else becomes
 * a composition and plays in a CompositionPlayer. Either way the compositor layers are applied as
 * video effects, and a player swap keeps the place.
 *
 * Position is asked of whatever is playing instead of tracked by timer.
 */
@Suppress("VisibleForTests")
class EditPlayer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val layers: List<FrameRenderer>,
) {
  private enum class Kind { EXO, COMPOSITION }

  private var analytics: AnalyticsListener? = null
  /** A prepare we asked for whose first frame has not been rendered yet. */
  private var awaitingFirstFrame = false
  private var bedKey: String? = null
  private var comp: CompositionPlayer? = null
  /** The composition player was built with a multiple-input video graph (the project has overlays). */
  private var compMulti = false
  /** The player has media set for the current project. */
  var composed = false
    private set
  private var exo: ExoPlayer? = null
  /** What the ExoPlayer was last prepared from. */
  private var exoKey: Any? = null
  /** A build in flight. */
  private var job: Job? = null
  private var kind: Kind? = null
  /** The project last shown, to build it again after a recovery or a wake. */
  private var last: Project? = null
  /** Where the player last was: a player made fresh starts here and not at 0. */
  private var lastPosMs = 0L
  private var lastScrubSeekAt = 0L
  private var mediaSetAt = 0L
  /** True while the sound bed is being mixed. */
  var mixing = false
    private set
  var onFrameShown: (() -> Unit)? = null
  /** Where a seek is asked for before media is set. */
  private var pendingSeek: Long? = null
  /** The player was playing when it was switched, and should play once its media is set. */
  private var playAfterLoad = false
  private var recoveringSince = 0L
  /** The view was resized before the first frame came: it is drawn again after. */
  private var resizedWhileLoading = false
  private var scrubbing = false
  private var seekInFlight = false
  private var seekNs = 0L
  private var seeks = 0
  private var surface: Surface? = null
  /** What the composition was last built from: a change of it is what makes a new one. */
  private var videoKey: Any? = null
  private var view: TextureView? = null

  /** Recovery times: in a ten second window a failing player is rebuilt up to three times, then a message. */
  private val recoveries = ArrayList<Long>()
  private val main = Handler(Looper.getMainLooper())

  /** Listeners that are moved onto every new player. */
  private val listeners = mutableListOf<Player.Listener>()

  /** Perf traces gate here: release builds log nothing per move of the handle. */
  private val perf = Log.isLoggable(PERF, Log.DEBUG)
  private var needFirstFrame = true
  /** Source paths whose preview proxy has been asked for. */
  private val proxying = java.util.HashSet<String>()
  /** The place a prepared ExoPlayer jumps to once it is ready. */
  private var exoStartSeek = -1L

  /** Filled when an edit will not play, cleared by one that does: the viewer shows it over the frame. */
  var failure by mutableStateOf<String?>(null)
    private set

  private val internal = object : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
      // The start seek runs on whichever comes first, ready or tracks. startSeek clears
      // exoStartSeek, so the second call does nothing.
      if (state == Player.STATE_READY) startSeek()
      if (state == Player.STATE_READY) failure = null
      // Once per player or per set composition: a paused composition player is asked to draw the
      // frame it became ready on.
      if (state == Player.STATE_READY && needFirstFrame) {
        needFirstFrame = false
        if (!isPlaying) runCatching { comp?.experimentalRedrawLastFrame() }
      }
    }

    override fun onTracksChanged(tracks: Tracks) {
      if (!tracks.isEmpty) startSeek()
    }

    override fun onRenderedFirstFrame() {
      awaitingFirstFrame = false
      dropRestFrame()
      trace("first frame" + if (resizedWhileLoading) ", resized while loading: drawn again" else "")
      if (resizedWhileLoading) {
        resizedWhileLoading = false
        view?.let { v -> v.removeCallbacks(redrawAfterResize); v.postDelayed(redrawAfterResize, 120) }
      }
      failure = null
      if (recoveringSince > 0) {
        if (perf) Log.d(PERF, "preview_recovery ms=${SystemClock.elapsedRealtime() - recoveringSince}")
        recoveringSince = 0L
      }
    }

    override fun onPlayerError(error: PlaybackException) {
      Log.w("RentaroPreview", "preview error, recovering with a new player", error)
      val now = SystemClock.elapsedRealtime()
      // Sliding window: times older than 10 s are dropped first. With errors at 0, 2 and 5 s, a
      // fourth at 8 s shows the message instead; one at 11 s finds the entry at 0 gone and
      // rebuilds.
      recoveries.removeAll { now - it > 10_000 }
      if (recoveries.size >= 3) {
        main.post { failure = failureText(error) }
        return
      }
      recoveries.add(now)
      // Posted, so the player is released after this callback returns rather than from inside it.
      main.post { recover() }
    }
  }

  /** Part of the key of what is built: a change of it builds again. */
  var passesKey: () -> Any? = { null }

  private val softLayers = Log.isLoggable("RentaroSoftLayer", Log.DEBUG)
  /** Preview size over full output size: layers are drawn at this scale. */
  private var layerScale = 1f
  private var pendingScrub = -1L
  private var scrubTarget = -1L

  private val flushScrub = Runnable { flushScrubSeek() }
  /**
   * After a resize that came while loading, this is the second redraw, 200 ms after the first. If
   * the player is loading again it only marks the resize so that the first frame retriggers the
   * redraw.
   */
  private val redrawAgain = Runnable { if (composed && !awaitingFirstFrame) redraw() else { resizedWhileLoading = true; trace("redraw again deferred (loading)") } }
  /**
   * Resync and redraw only once media is set and its first frame has rendered. Otherwise the
   * resize is remembered and onRenderedFirstFrame posts this again 120 ms later.
   */
  private val redrawAfterResize = Runnable {
    if (composed && !awaitingFirstFrame) { trace("redraw after resize"); resyncSurface(); redraw(); view?.postDelayed(redrawAgain, 200) }
    else { resizedWhileLoading = true; trace("redraw after resize deferred (loading)") }
  }

  /** The surface size the composition player has been told. */
  private var surfaceSize = Size(1, 1)

  private val onLayout = View.OnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
    // Only a change of size matters.
    if (r - l != or - ol || b - t != ob - ot) {
      val loading = awaitingFirstFrame; if (loading) resizedWhileLoading = true
      trace("resized ${ol}x${ot}-${or}x${ob} -> ${l}x${t}-${r}x${b} loading=$loading composed=$composed")
      // Pending redraws are dropped and one is posted 120 ms out, so a burst of layout passes
      // redraws once, after the last of them.
      v.removeCallbacks(redrawAfterResize); v.removeCallbacks(redrawAgain); v.postDelayed(redrawAfterResize, 120)
    }
  }

  // ===== The frozen last frame ================================
  /** The player is released (e.g. while an export runs) and [restFrame] stands in for the picture. */
  var resting by mutableStateOf(false)
    private set
  /** What stands in for the picture while [resting]. */
  var restFrame by mutableStateOf<ImageBitmap?>(null)
    private set

  private val dropRest = Runnable { restFrame = null }

  val player: Player? get() = exo ?: comp

  /** An edit that will not play must be said. */
  private fun failureText(t: Throwable): String {
    // Errors that are not playback errors get code 0 and the general text.
    val code = (t as? PlaybackException)?.errorCode ?: 0
    val first = when (code) {
      PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
      PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "This phone cannot play this video's format."
      PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "The video file is missing."
      else -> "The video could not be played."
    }
    return "$first Your video is untouched."
  }

  /**
   * Moved onto the main thread, where the scrub and rest state is read and written.
   */
  private fun frameMeta() = VideoFrameMetadataListener { _, _, _, _ -> main.post { frameShown() } }

  /** Releases the current player and makes a new one of kind [k], to start at [pos]. */
  private fun switchTo(k: Kind, pos: Long, play: Boolean) {
    val was = kind
    val wasPlaying = runCatching { player?.isPlaying == true }.getOrDefault(false)
    view?.let { v -> if (was != null) detachView(v, was) }
    exo?.let { p -> p.removeListener(internal); listeners.forEach(p::removeListener); analytics?.let{a->runCatching{p.removeAnalyticsListener(a)}}; runCatching { p.release() } }
    comp?.let { p -> p.removeListener(internal); listeners.forEach(p::removeListener); analytics?.let{a->runCatching{p.removeAnalyticsListener(a)}}; runCatching { p.release() } }
    exo = null
    comp = null
    kind = k
    Log.i("RentaroPreview", "preview player: " + (if (k == Kind.EXO) "ExoPlayer (video as recorded)" else "CompositionPlayer (an edit)") +
        " at $pos ms" + (if (play) ", playing" else ""))
    val p: Player = when (k) {
      Kind.EXO -> ExoPlayer.Builder(context).build().apply {
        repeatMode = Player.REPEAT_MODE_OFF
        setVideoFrameMetadataListener(frameMeta())
        this@EditPlayer.analytics?.let { addAnalyticsListener(it) }
        exo = this
      }
      Kind.COMPOSITION -> {
        val builder = CompositionPlayer.Builder(context)
        if (compMulti) builder.setVideoGraphFactory(MultipleInputVideoGraph.Factory())
        builder.build().apply {
          repeatMode = Player.REPEAT_MODE_OFF
          setVideoFrameMetadataListener(frameMeta())
          this@EditPlayer.analytics?.let { addAnalyticsListener(it) }
          comp = this
        }
      }
    }
    p.addListener(internal)
    listeners.forEach(p::addListener)
    // Listeners heard the old player playing; the new one has not started, so they are told
    // playback stopped.
    if (wasPlaying) listeners.forEach { it.onIsPlayingChanged(false) }
    composed = false
    view?.let { attachView(it, k) }
    scrubbing = false
    seekInFlight = false
    pendingScrub = -1L
    main.removeCallbacks(flushScrub)
    composed = false
    needFirstFrame = true
    exoStartSeek = -1L
    // The keys are cleared so the next update sets media on the fresh player; pendingSeek and
    // playAfterLoad carry the place and play state until then.
    pendingSeek = pos
    playAfterLoad = play
    lastPosMs = pos
    videoKey = null
    bedKey = null
    exoKey = null
  }

  /** The player falls over and is rebuilt at the place it had. */
  private fun recover() {
    val k = kind ?: return
    // The failing player's position if it still answers, else the last known place.
    val at = runCatching { player?.currentPosition }.getOrNull() ?: lastPosMs
    recoveringSince = SystemClock.elapsedRealtime()
    switchTo(k, at.coerceAtLeast(0), false)
    last?.let { update(it, at) }
  }

  fun recoverNowForTest() {
    main.post { recover() }
  }

  fun addListener(l: Player.Listener) {
    listeners.add(l)
    player?.addListener(l)
  }

  fun removeListener(l: Player.Listener) {
    listeners.remove(l)
    player?.removeListener(l)
  }

  fun addAnalyticsListener(l: AnalyticsListener) {
    analytics = l
    exo?.addAnalyticsListener(l)
    comp?.addAnalyticsListener(l)
  }

  val isPlaying: Boolean get() = player?.isPlaying == true

  /**
   * Where the picture is. A [composed] player reports it (or the place it will jump to);
   * one that is not reports the last place it was asked for.
   */
  val currentPosition: Long get() {
    if (!composed) return lastPosMs
    // While the start seek is pending the ExoPlayer still stands at 0, so the place it will jump
    // to is reported.
    val p = exoStartSeek.takeIf { it >= 0 } ?: player?.currentPosition ?: lastPosMs
    lastPosMs = p; return p
  }

  fun play() { if (composed) player?.play() }

  fun pause() { player?.pause() }

  /** The source and every video in the timeline, with their sizes. */
  private fun videoFiles(p: Project): List<Triple<String, Int, Int>> = buildList {
    add(Triple(p.sourcePath, p.width, p.height))
    for (asset in p.timeline.media) {
      if (asset.kind == MediaKind.VIDEO) add(Triple(asset.path, asset.width, asset.height))
    }
  }

  /** The layers as drawn in the preview: on player time, and scaled down to the preview size. */
  private fun passes(): List<FrameRenderer> {
    // At scale 1, or a rounding just under it, layers are used unwrapped.
    fun sized(r: FrameRenderer): FrameRenderer = if (layerScale < 0.999f) ScaledRenderer(r, layerScale) else r
    return layers.map { r ->
      if (r is BehindSubject) BehindSubject(sized(PlayerTime(r.inner)), r.subject) else sized(PlayerTime(r))
    }
  }

  fun update(p: Project, positionMs: Long) {
    last = p
    // While resting, an update only records the place and wakes; wake calls update again with the
    // project.
    if (resting) { lastPosMs = positionMs; wake(); return }
    if (!composed) lastPosMs = positionMs
    val (fullW, _) = p.outputSize()
    val (w, h) = p.outputSize(720)
    // For example, full output 1920 wide and a 720-wide preview draw layers at 0.375.
    layerScale = w.toFloat() / fullW.coerceAtLeast(1)
    val files = videoFiles(p)
    for ((path, fw, fh) in files) {
      // add() is false for a path already asked for, so each source is proxied at most once per
      // EditPlayer.
      if (!PreviewProxy.isReady(File(path)) && proxying.add(path)) {
        scope.launch {
          val out = PreviewProxy.ensure(context, File(path), fw.coerceAtLeast(1), fh.coerceAtLeast(1))
          // A proxy was made: build again from it.
          if (out.path != path) last?.let { update(it, currentPosition) }
        }
      }
    }
    val bedNeeded = BedMixer.bedNeeded(p)
    if (p.isPlainVideo() && !bedNeeded) {
      job?.cancel()
      val file = PreviewProxy.previewFile(File(p.sourcePath))
      val key = listOf(w, h, file.path, passesKey())
      // The ExoPlayer is prepared again only when it is new or something in the key changed.
      if (kind != Kind.EXO || key != exoKey) {
        if (kind != Kind.EXO) switchTo(Kind.EXO, if (kind == null) positionMs else currentPosition, isPlaying)
        val e = exo!!
        var at = positionMs
        // A running player gives its own place; a fresh one takes the place carried by switchTo.
        if (composed) at = exoStartSeek.takeIf { it >= 0 } ?: e.currentPosition
        else pendingSeek?.let { at = it }
        val wasPlaying = if (composed) e.isPlaying else playAfterLoad
        exoKey = key
        e.stop()
        val ps = passes()
        // When the whole source is framed, the first layer is fixed to the preview size.
        val whole = FootFraming.whole(ps)
        val effects = listOf<Effect>(
          if (whole) FootFraming.WholeSource(w, h) else FootFraming.presentation(w, h, ps, true)
        ) + ps.mapIndexed { i, r ->
          LayerCompositorEffect(r, soft = softLayers, footOut = if (whole && i == 0) Size(w, h) else null)
        }
        e.setVideoEffects(effects)
        e.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        e.prepare()
        mediaSetAt = SystemClock.elapsedRealtime()
        // The player is prepared from 0; the seek waits until it is ready or has tracks. A place
        // of 0 needs none.
        exoStartSeek = if (at > 0) at else -1L
        awaitingFirstFrame = true
        trace("prepared again at $at ms (an edit)")
        composed = true
        pendingSeek = null
        playAfterLoad = false
        if (wasPlaying) e.play()
      }
    } else {
      val multi = p.timeline.overlays.isNotEmpty()
      // The video graph is chosen when the player is built, so adding or removing all overlays
      // makes a new player.
      if (kind != Kind.COMPOSITION || multi != compMulti) {
        compMulti = multi
        switchTo(Kind.COMPOSITION, if (kind == null) positionMs else currentPosition, isPlaying)
      }
      // Proxy readiness is in the key: when a proxy finishes, the composition is built again from
      // it.
      val ready = files.map { PreviewProxy.isReady(File(it.first)) }
      val key = listOf(
        w, h, p.sourcePath, p.timeline.clips, p.timeline.media, p.timeline.overlays,
        p.timeline.adjustments, p.timeline.canvas, p.canvas.fill, p.canvas.hex, ready, passesKey(),
      )
      val bk = if (bedNeeded) BedMixer.key(p) else null
      if (key != videoKey || bk != bedKey) {
        // videoKey is null only after switchTo, so the first build on a player skips the debounce
        // below.
        val firstBuild = videoKey == null
        job?.cancel()
        videoKey = key
        bedKey = bk
        job = scope.launch {
          /** Builds the composition and sets it on the player; false if the player changed meanwhile. */
          suspend fun put(bed: File?, bedKeyNow: String?): Boolean {
            val c = comp ?: return false
            // The keys are set before the build, so an update with the same inputs during the
            // build does not start another.
            videoKey = key
            bedKey = bedKeyNow
            val ps = passes()
            val built = withContext(Dispatchers.Default) {
              ProjectComposition.build(
                context, p, w, h, ps, bed,
                pathOf = { PreviewProxy.previewFile(File(it)).path },
                softLayers = softLayers,
              )
            }
            // The player was swapped or rested during the build: the result is dropped and false
            // stops the job.
            if (comp !== c) return false
            val wasPlaying = if (composed) c.isPlaying else playAfterLoad
            var at = positionMs
            // The place is read when the composition is set, so a player that moved during the
            // build keeps its place.
            if (composed) at = c.currentPosition else pendingSeek?.let { at = it }
            pendingSeek = null
            playAfterLoad = false
            try {
              needFirstFrame = true
              c.setComposition(built.composition, at)
              composed = true
              mediaSetAt = SystemClock.elapsedRealtime()
              c.prepare()
              if (wasPlaying) c.play()
            } catch (e: Exception) {
              Log.w("RentaroPreview", "composition failed", e)
              failure = failureText(e)
            }
            return true
          }

          // Edits that follow one another closely build once.
          if (!firstBuild) delay(250)
          val beds = File(context.cacheDir, "beds")
          // On a first build whose sound mix is not cached, the picture is set without sound and
          // set again once the mix is done.
          if (firstBuild && bedNeeded && !EditRender.bedReady(p, beds)) {
            Log.i("RentaroPreview", "the picture first, the sound mix after (music: ${p.timeline.musicChoice})")
            if (!put(null, null)) return@launch
          }
          val bed = if (bedNeeded) {
            withContext(Dispatchers.Default) {
              mixing = true
              try {
                EditRender.bed(context, p, beds)?.file
              } finally {
                mixing = false
              }
            }
          } else null
          put(bed, bk)
        }
      }
    }
  }

  /** Makes the seek a prepared ExoPlayer was waiting for. */
  private fun startSeek() {
    val at = exoStartSeek
    if (at >= 0) {
      exoStartSeek = -1L
      exo?.seekTo(at)
    }
  }

  fun seek(ms: Long) {
    lastPosMs = ms
    if (resting) { wake(); return }
    val out = player; val started = composed
    // The ExoPlayer has not made its start seek yet: move where it will go.
    if (started && out != null && exoStartSeek >= 0 && out === exo) { exoStartSeek = ms.coerceAtLeast(0); return }
    // With perf tracing, the mean time of the seek call is logged every 20 seeks.
    if (started && out != null) { val t0=System.nanoTime();out.seekTo(ms); if(perf){seekNs+=System.nanoTime()-t0;if(++seeks%20==0)Log.d(PERF,"seek_call avg_ms=${"%.2f".format(seekNs/seeks/1e6)} n=$seeks kind=$kind")}; return }
    // Without media, the place is kept and used when the media is set.
    pendingSeek = ms
  }

  val isScrubbing: Boolean get() = scrubbing

  /**
   * Scrubbing mode is set for the duration of a drag. When it is cleared, the last place the drag
   * asked for is sought once more.
   */
  fun scrubbingMode(on: Boolean) {
    scrubbing = on
    runCatching { exo?.setScrubbingModeEnabled(on); comp?.setScrubbingModeEnabled(on) }
    if (!on) {
      main.removeCallbacks(flushScrub); pendingScrub = -1L; seekInFlight = false
      // The final drag place is sought once more, so a throttled last seek still lands where the
      // drag ended.
      val t = scrubTarget; if (t >= 0) seek(t); scrubTarget = -1L
    }
  }

  /**
   * A scrub seeks at most every [SCRUB_SEEK_MS], and while a seek has not shown its frame yet,
   * at most every [SCRUB_GATE_MS]; the latest place asked for is the one sought.
   */
  fun scrubSeek(ms: Long) {
    scrubTarget = ms; pendingScrub = ms
    flushScrubSeek()
  }

  private fun flushScrubSeek() {
    main.removeCallbacks(flushScrub)
    if (pendingScrub < 0) return
    val now = SystemClock.uptimeMillis(); val gap = now - lastScrubSeekAt
    // With a seek in flight 100 ms ago, wait 150 ms. With none in flight and 10 ms since the last,
    // wait 30 ms. A seek in flight for 250 ms or more no longer holds the next one back.
    val wait = if (seekInFlight && gap < SCRUB_GATE_MS) SCRUB_GATE_MS - gap else if (gap >= SCRUB_SEEK_MS) 0L else SCRUB_SEEK_MS - gap
    if (wait > 0) { main.postDelayed(flushScrub, wait); return }
    // seekInFlight stays set until frameShown.
    lastScrubSeekAt = now; seekInFlight = true
    val ms = pendingScrub; pendingScrub = -1L
    seek(ms)
  }

  /** A frame was shown: ends the wait of a scrub seek. */
  private fun frameShown() {
    if (mediaSetAt > 0) {
      Log.i("RentaroPreview", "first frame drawn ${SystemClock.elapsedRealtime() - mediaSetAt} ms after its media was set (${if (kind == Kind.EXO) "video as recorded" else "an edit"})")
      mediaSetAt = 0L
    }
    onFrameShown?.invoke()
    framesShown.incrementAndGet()
    dropRestFrame()
    if (seekInFlight) {
      seekInFlight = false
      // The latest drag place goes out as soon as the frame is shown, still no closer than
      // SCRUB_SEEK_MS.
      if (pendingScrub >= 0) flushScrubSeek()
    }
  }

  /**
   * Draws the place a stopped player stands on again. The ExoPlayer is nudged one ms away and back.
   */
  fun redraw() {
    if (isPlaying || !composed) return
    comp?.let { c -> runCatching { c.experimentalRedrawLastFrame() } }
    // Skipped while loading or with a start seek pending, where the nudge would race the first
    // seek.
    if (!awaitingFirstFrame && exoStartSeek < 0) {
      exo?.let { e ->
        val at = e.currentPosition
        val duration = e.duration
        // Forward 1 ms, or back 1 ms at the end: at 4999 of 5000 it seeks 4998 then 4999. Never
        // below 0.
        e.seekTo(if (duration > 0 && at + 1 >= duration) (at - 1).coerceAtLeast(0) else at + 1)
        e.seekTo(at)
      }
    }
  }

  /** Hands the view to an idle ExoPlayer again at the view's size. */
  private fun resyncSurface() {
    val v = view ?: return
    val e = exo ?: return
    if (kind != Kind.EXO || e.isPlaying || v.width <= 0 || v.height <= 0) return
    val st = v.surfaceTexture ?: return
    // The buffer takes the view's new size before the view is handed over again.
    st.setDefaultBufferSize(v.width, v.height)
    e.clearVideoTextureView(v)
    e.setVideoTextureView(v)
    trace("surface handed again at ${v.width}x${v.height}")
  }

  private fun trace(s: String) { RoomDemo.trace("preview: $s") }

  // ===== The view below ======================================

  fun setTextureView(tv: TextureView) {
    val current = view
    if (current == tv) return
    if (current != null) clearTextureView(current)
    view = tv
    tv.addOnLayoutChangeListener(onLayout)
    kind?.let { attachView(tv, it) }
  }

  fun clearTextureView(tv: TextureView) {
    if (view != tv) return
    tv.removeOnLayoutChangeListener(onLayout)
    kind?.let { detachView(tv, it) }
    view = null
  }

  private fun attachView(tv: TextureView, k: Kind) {
    when (k) {
      Kind.EXO -> exo?.setVideoTextureView(tv)
      Kind.COMPOSITION -> {
        // The composition player gets a Surface made from the view's texture.
        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
          override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = attachSurface(st, w, h)
          override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
            // The buffer keeps the size the player was told.
            st.setDefaultBufferSize(surfaceSize.width, surfaceSize.height)
          }
          override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            // Only the view this player still uses drops the surface. True lets the view release
            // the texture.
            if (view === tv) detachSurface(); return true
          }
          override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        tv.surfaceTexture?.let { attachSurface(it, tv.width, tv.height) }
      }
    }
  }

  private fun detachView(tv: TextureView, k: Kind) {
    when (k) {
      Kind.EXO -> exo?.clearVideoTextureView(tv)
      Kind.COMPOSITION -> { tv.surfaceTextureListener = null; detachSurface() }
    }
  }

  private fun attachSurface(st: SurfaceTexture, w: Int, h: Int) {
    // The surface made for an earlier texture is released before a new one is made.
    surface?.release()
    val s = Surface(st); surface = s
    surfaceSize = Size(w.coerceAtLeast(1), h.coerceAtLeast(1))
    comp?.setVideoSurface(s, surfaceSize)
    // A stopped player is asked for its frame again on the new surface.
    if (composed && comp?.isPlaying == false) comp?.let { it.seekTo(it.currentPosition) }
  }

  private fun detachSurface() {
    runCatching { comp?.clearVideoSurface() }
    surface?.release(); surface = null
  }

  /** Releases the player and keeps the last frame as a bitmap, e.g. while an export runs. */
  fun rest() {
    val k = kind ?: return
    // Rests only when a frame is settled on screen; otherwise there is no picture to keep.
    if (resting || !composed || isPlaying || awaitingFirstFrame || exoStartSeek >= 0) return
    lastPosMs = currentPosition
    // The bitmap is taken before the player is released; it is null if the view has no texture or
    // no width.
    restFrame = runCatching { view?.takeIf { it.isAvailable && it.width > 0 }?.bitmap?.asImageBitmap() }.getOrNull()
    main.removeCallbacks(dropRest); resting = true
    job?.cancel()
    view?.let { v -> v.removeCallbacks(redrawAfterResize); v.removeCallbacks(redrawAgain); detachView(v, k) }
    exo?.let { p -> p.removeListener(internal); listeners.forEach(p::removeListener); analytics?.let{a->runCatching{p.removeAnalyticsListener(a)}}; runCatching { p.release() } }
    comp?.let { p -> p.removeListener(internal); listeners.forEach(p::removeListener); analytics?.let{a->runCatching{p.removeAnalyticsListener(a)}}; runCatching { p.release() } }
    exo = null; comp = null; composed = false
    trace("rest at $lastPosMs ms (an export runs)")
  }

  /** Makes a player again after [rest], at the place it rested. */
  fun wake(play: Boolean = false) {
    if (!resting) return
    resting = false
    val k = kind ?: return
    trace("wake at $lastPosMs ms")
    // kind survives rest, so the player comes back as the same kind.
    switchTo(k, lastPosMs, play)
    // switchTo cleared the keys, so this builds the last project again.
    last?.let { update(it, lastPosMs) }
    // The frozen frame stays at most 3 s; a shown frame drops it after 60 ms.
    main.removeCallbacks(dropRest); main.postDelayed(dropRest, 3000)
  }

  private fun dropRestFrame() { if (restFrame != null && !resting) { main.removeCallbacks(dropRest); main.postDelayed(dropRest, 60) } }

  fun release() {
    job?.cancel()
    // Clears every runnable this handler posted: scrub flushes, frame drops and recoveries.
    main.removeCallbacksAndMessages(null)
    view?.let(::clearTextureView)
    exo?.release()
    comp?.release()
    exo = null
    comp = null
  }

  companion object {
    private const val PERF = "RentaroPerf"
    const val SCRUB_GATE_MS = 250L
    const val SCRUB_SEEK_MS = 40L

    /** Frames shown by any preview player. */
    @JvmStatic
    val framesShown = AtomicInteger()
  }
}
