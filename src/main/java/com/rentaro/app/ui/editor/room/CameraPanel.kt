/*
 * Builds the Camera section of the room editor's style panel in Compose: a follow toggle and, when
 * following is on, three blocks that report on and drive camera-movement measurement, a
 * server-side 3D track and a four-corner surface marker. CameraPanel reads the project's room, the
 * current run from RoomRuns and a key derived from the project, then passes controller, run and
 * key to each block. Every user action goes back out through RoomRuns or RoomSolve calls. Local
 * state lives only in SurfaceBlock and Marker, while RoomDemo fields let outside code open the
 * marker, set its corners and read where the surface card sits.
 */
package com.rentaro.app.ui.editor.room

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.ToggleRow
import com.rentaro.core.room.RoomInput
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The style panel's "Camera" section: the follow toggle, the camera movement
 * measurement, the 3D track and the surface marker.
 */
private val START: List<Pair<Double, Double>> = listOf(
  0.30 to 0.32,
  0.70 to 0.32,
  0.70 to 0.58,
  0.30 to 0.58,
)

/**
 * Clip shape for the frame preview inside Marker.
 */
private val RoundedCorner6 = RoundedCornerShape(6.dp)

@Composable
fun CameraPanel(ctl: EditorController) {
  // The run carries in-flight work shared by the blocks below, such as measuring progress and the
  // 3D-track state.
  val run = RoomRuns.of(ctl)
  val project = ctl.project
  // Follow and surface records are shown only when their own key equals this one, so records made
  // under another key are ignored.
  val key = RoomRuns.keyOf(project)
  val room = project.room
  val off = room.off
  val on = !off
  // The note below recognises "solve", "follow" and "surface"; any other value gets the hold-still
  // text.
  val source = RoomInput.source(room, key)
  // Checks the 3D track whenever following is on and the key changes.
  LaunchedEffect(key, on) { if (on) RoomSolve.check(ctl) }

  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    ToggleRow("Follow the camera", on) { RoomRuns.followOn(ctl, it) }

    // The plain-language note under the toggle.
    val note = when {
      // Off is tested first, so a stored source is never described while following is off.
      off -> "Off: the words hold still on screen, whatever the camera does."
      source == "solve" -> "The words follow the camera, from the 3D track."
      source == "follow" -> "The words follow the camera’s movement."
      source == "surface" -> "The words stay on the surface you marked."
      else -> "The words hold still on screen."
    }
    Note(note)

    // While following is off, these blocks leave composition, so SurfaceBlock's remembered marker,
    // message and reading flag start fresh when it is turned back on.
    if (!off) {
      FollowBlock(ctl, run, key)
      SolveBlock(ctl, run, key)
      SurfaceBlock(ctl, run, key)
    }
  }
}

// ── The pieces ───────────────────────────────────────────────────────────────────

@Composable
private fun Note(text: String, color: Color = W.zinc400, modifier: Modifier = Modifier) {
  // Secondary text at 10.5 size with 1.375 line spacing, gray unless a colour is given.
  T(text, 10.5f, color, modifier = modifier, leading = 1.375f)
}

/**
 * A labelled section: a tracked, uppercase heading above its content.
 */
@Composable
private fun Block(label: String, content: @Composable ColumnScope.() -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .surface(W.white(0.02f), W.white(0.06f), R8)
      .padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    T(label, 10f, W.zinc500, Wt.bold, tracking = Track.widest, upper = true)
    content()
  }
}

@Composable
private fun Btn(label: String, enabled: Boolean = true, onClick: () -> Unit) {
  // Disabled buttons are drawn at 40% opacity, and the enabled flag is also passed to press.
  Box(
    modifier = Modifier
      .alpha(if (enabled) 1f else 0.4f)
      .heightIn(min = 32.dp)
      .surface(Color.Transparent, W.white(0.12f), R8)
      .press(enabled, shape = R8, onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 6.dp),
    contentAlignment = Alignment.Center,
  ) {
    T(label, 11f, W.zinc200, Wt.semibold, maxLines = 1)
  }
}

@Composable
private fun LinkBtn(label: String, onClick: () -> Unit) {
  // Underlined text link with no disabled state.
  Box(
    modifier = Modifier
      .press(shape = R6, onClick = onClick)
      .padding(vertical = 4.dp),
  ) {
    BasicText(
      text = label,
      style = TextStyle(
        color = W.zinc400,
        fontSize = 10.5.sp,
        fontFamily = Fonts.geist,
        textDecoration = TextDecoration.Underline,
      ),
    )
  }
}

@Composable
private fun FollowBlock(controller: EditorController, run: RoomRuns.Run, key: String) {
  // A follow record under another key counts as absent, which leads to the "waiting" state.
  val cameraN = controller.project.room.follow?.takeIf { it.key == key }
  val measuring = run.measuring
  val ready = controller.cutout is EditorController.Cutout.Ready
  // An active measurement outranks any stored result, so "Measure again" stays hidden while
  // measuring; unknown record states fall through to "waiting".
  val state = when {
    measuring != null -> "measuring"
    cameraN?.state == "found" -> "found"
    cameraN?.state == "still" -> "still"
    cameraN?.state == "refused" -> "refused"
    else -> "waiting"
  }
  // Measuring progress is a fraction: 0.374 reads " 37%", and 0 shows no percentage. A found
  // record with 12.4 seconds reads "(the first 12 s)". While waiting, the text depends on whether
  // the background cut-out is Ready.
  val text = when (state) {
    "measuring" -> "Measuring how the camera moves…" + if ((measuring ?: 0.0) > 0) " ${((measuring ?: 0.0) * 100).roundToInt()}%" else ""
    "found" -> "Camera movement found" + (if (cameraN!!.seconds > 0) " (the first ${cameraN.seconds.roundToInt()} s)" else "") + "."
    "still" -> cameraN?.why ?: "The camera holds still here, so there is nothing to follow."
    "refused" -> "${cameraN?.why ?: "The camera’s movement could not be followed steadily in this video."} Try the 3D track below, or mark a surface."
    else -> if (!ready) "The camera’s movement is measured once the background cut-out is ready." else "About to measure the camera’s movement…"
  }
  Block(label = "Camera movement") {
    Note(text)
    // Once a measurement has finished, it can be run again.
    if (state == "found" || state == "still" || state == "refused") {
      // Hands off to RoomRuns.again, which starts a new measurement.
      LinkBtn("Measure again") { RoomRuns.again(controller) }
    }
  }
}

@Composable
private fun SolveBlock(controller: EditorController, run: RoomRuns.Run, key: String) {
  val s = run.solve
  // The project duration is converted from milliseconds to seconds. A span above zero is shown as
  // the covered seconds; zero or less means the video is too short and disables the track button.
  val spanS = RoomSolve.spanS(controller.project.durationMs / 1000.0)
  // Summary of the stored track for this key, or null when there is none.
  val sum = RoomInput.solveSummary(controller.project.room, key)
  // While busy, the summary, the unavailable note, the track button and the remove link are all
  // hidden.
  val busy = s.busy
  // The live status of the 3D track, if any.
  val msg: String? = when (s.state) {
    "sending" -> "Sending the frames…"
    "queued" -> "Waiting for a server… You can keep editing."
    "reading" -> (if (s.auto) "The camera moves: tracking it in 3D on its own (free). " else "") +
      "Reading frames… " + (s.progress * 100).roundToInt() + "%"
    "running" -> "Tracking the camera (a few minutes)… You can keep editing."
    "failed" -> s.error ?: "The camera could not be tracked in this video."
    else -> null
  }
  Block(label = "3D track") {
    Note(
      "Reads the room in 3D on our servers, for steadier words when the camera walks, pushes in or turns." +
        if (spanS > 0) " Covers the first $spanS s. Uses 1 export minute." else " This video is too short to track.",
    )
    // An untrusted track gets a fallback note instead of figures. A trusted one with 300 frames
    // over 10.0 s reads "Tracked: 300 frames over 10 s.", since jsNum drops a whole number's
    // fraction (10.5 stays "10.5"), and an incomplete track adds that the rest follows the
    // camera's movement.
    if (sum != null && !busy) {
      Note(
        if (sum.trusted) "Tracked: ${sum.frames} frames over ${jsNum(sum.seconds)} s" + (if (sum.complete) "." else ", part of the video (the rest follows the camera’s movement).")
        else "The last track was not steady enough to hold words to. The words follow the camera’s movement instead.",
      )
    }
    // The live status, for example "Reading frames… 50%" at progress 0.5, prefixed with the
    // automatic-tracking line when the run was started on its own.
    if (msg != null) Note(msg)
    if (s.unavailable != null && !busy) Note(s.unavailable!!)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // The label switches to "Track again" once a summary exists; the button is enabled only when
      // the video is long enough and the service is not marked unavailable.
      if (!busy) Btn(if (sum != null) "Track again" else "Track the camera in 3D", spanS > 0 && s.unavailable == null) {
        RoomSolve.start(controller)
      }
      // Stop is offered only while frames are being read, not while queued or running on the
      // server.
      if (s.state == "reading") Btn("Stop") { RoomSolve.stop(controller) }
      if (sum != null && !busy) LinkBtn("Remove the track") { RoomSolve.clear(controller) }
    }
  }
}

/**
 * Formats a number, leaving out the fraction when it is whole.
 */
private fun jsNum(v: Double): String = if (v == floor(v)) v.toLong().toString() else v.toString()

@Composable
private fun SurfaceBlock(controller: EditorController, run: RoomRuns.Run, key: String) {
  // Launched grabs belong to this composition and are cancelled when the block leaves it.
  val scope = rememberCoroutineScope()
  // A non-null grab replaces the note and buttons with the Marker for that frame.
  var marking by remember { mutableStateOf<RoomRuns.Grab?>(null) }
  var message by remember { mutableStateOf<String?>(null) }
  // Disables the mark button while a grab is in flight, so a second tap cannot start another.
  var reading by remember { mutableStateOf(false) }
  val surface = controller.project.room.surface?.takeIf { it.key == key }

  // An outside request opens the marker on a freshly grabbed frame.
  val markAsk = RoomDemo.markerAsk
  // Keyed on markAsk, so every new value grabs again, while zero or less does nothing.
  // Cancellation is rethrown so it is not shown to the user as an error message.
  LaunchedEffect(markAsk) {
    if (markAsk > 0) {
      try {
        marking = RoomRuns.grabFrame(controller)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        message = e.message
      }
    }
  }

  // Reports the card's vertical position in the root.
  Column(Modifier.onGloballyPositioned { RoomDemo.surfaceY = it.positionInRoot().y }) {
    Block(label = "Surface") {
      val grab = marking
      if (grab == null) {
        Note(
          when {
            surface != null ->
              "Surface marked: the words stay on it (carried by " +
                (if (surface.via == "solve") "the 3D track" else "the camera’s movement") + ")."
            else ->
              "Pin the words to a wall, floor or table: pause where it shows, then place the four corners on it."
          },
        )
      }

      // markSurface returns an error string or null. On error the marker stays open with the
      // message; on success the message clears and the marker closes.
      if (grab != null) {
        // The marker renders inside the card.
        Marker(
          grab = grab,
          onCancel = { marking = null },
          onSave = { corners ->
            val err = RoomRuns.markSurface(controller, grab.t, corners)
            if (err != null) message = err else { message = null; marking = null }
          },
        )
      } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          Btn(when {
            reading -> "Reading the frame…"
            surface != null -> "Mark again"
            else -> "Mark a surface"
          }, !reading) {
            // Any earlier message is cleared before a new grab starts.
            message = null; reading = true
            // The finally block resets reading whether the grab succeeds or throws, so the button
            // never stays disabled.
            scope.launch {
              try {
                marking = RoomRuns.grabFrame(controller)
              } catch (e: Exception) {
                message = e.message
              } finally {
                reading = false
              }
            }
          }
          // Remove is shown only when a surface is stored for this key.
          if (surface != null) LinkBtn("Remove") { RoomRuns.clearSurface(controller) }
        }
      }
      if (message != null) {
        Note(message!!)
      }
    }
  }
}

/**
 * The four-point picker, in coordinates normalized to 0..1.
 */
@Composable
private fun Marker(grab: RoomRuns.Grab, onCancel: () -> Unit, onSave: (List<Double>) -> Unit) {
  // The four corners, normalized 0..1.
  val points = remember { mutableStateListOf(*START.map { (x, y) -> Offset(x.toFloat(), y.toFloat()) }.toTypedArray()) }
  // Outside corners are applied whenever they change, but only as exactly eight numbers in x,y
  // pairs: cs[2i] and cs[2i+1] become corner i. Any other length leaves the dots as they are.
  val markerCorners = RoomDemo.markerCorners
  LaunchedEffect(markerCorners) {
    markerCorners?.let { cs ->
      if (cs.size != 8) return@let
      for (i in 0 until 4) points[i] = Offset(cs[i * 2].toFloat(), cs[i * 2 + 1].toFloat())
    }
  }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Note("Drag the four dots onto the corners of a flat surface: a wall, a floor, a table, a screen.")
    // Portrait frames are shown narrower so the picker does not grow too tall.
    val portrait = grab.aspect < 1f
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
      BoxWithConstraints(
        Modifier
          .fillMaxWidth(if (portrait) 0.62f else 1f)
          .aspectRatio(grab.aspect) // the real ratio of the frame.
          .clip(RoundedCorner6),
      ) {
        // Pixel size of the frame box, used to turn normalized corners into drawing and touch
        // positions.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // FillBounds inside a box with the frame's own aspect ratio keeps normalized coordinates
        // aligned with the picture.
        Image(grab.bitmap.asImageBitmap(), "The frame at the playhead", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        // The live quad + the corner dots. A touch grabs the corner nearest
        // the finger and drags it.
        Box(
          Modifier
            .fillMaxSize()
            .drawBehind {
              // The quad joins the corners in list order and close links the last back to the
              // first, so the list order decides the shape.
              val path = Path()
              points.forEachIndexed { i, p ->
                val x = p.x * size.width
                val y = p.y * size.height
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
              }
              path.close()
              // Translucent fill at 22% opacity under a 1-pixel outline in the same green.
              drawPath(path, Color(16, 185, 129, (0.22f * 255).roundToInt()))
              drawPath(path, Color(0xFF10B981), style = Stroke(width = 1f))
            }
            .pointerInput(w, h) {
              // Converts a pixel position into a normalized one, clamped to the frame: with w =
              // 400, x = 500 gives 1.25 and is stored as 1.0.
              fun move(i: Int, p: Offset) {
                points[i] = Offset((p.x / w).coerceIn(0f, 1f), (p.y / h).coerceIn(0f, 1f))
              }
              awaitEachGesture {
                val down = awaitFirstDown()
                // Picks the corner nearest the touch by squared distance. Only a strictly smaller
                // distance replaces the best, so on a tie the lower index wins.
                var grabbed = 0
                var best = Float.MAX_VALUE
                points.forEachIndexed { i, p ->
                  val dx = p.x * w - down.position.x
                  val dy = p.y * h - down.position.y
                  val d = dx * dx + dy * dy
                  if (d < best) { best = d; grabbed = i }
                }
                // The grabbed corner jumps to the finger at once, before any drag.
                down.consume()
                move(grabbed, down.position)
                while (true) {
                  val event = awaitPointerEvent()
                  // Follows only the pointer that went down; the drag ends when that pointer lifts
                  // or drops out of the event.
                  val c = event.changes.firstOrNull { it.id == down.id } ?: break
                  if (!c.pressed) break
                  move(grabbed, c.position)
                  c.consume()
                }
              }
            },
        )
        val density = LocalDensity.current
        // Each dot is a 20 dp circle offset by 10 dp so its centre sits on the corner.
        points.forEachIndexed { i, p ->
          val x = with(density) { (p.x * w).toDp() }
          val y = with(density) { (p.y * h).toDp() }
          Box(
            Modifier
              .offset(x = x - 10.dp, y = y - 10.dp)
              .size(20.dp)
              .clip(CircleShape)
              .background(Color(0xFF10B981))
              .border(2.dp, W.white, CircleShape)
              .semantics { contentDescription = "Corner ${i + 1}" },
          )
        }
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // Flattens the corners to eight doubles, x0, y0, x1, y1 and so on: the same layout that
      // markerCorners accepts.
      Btn("Save surface") { onSave(points.flatMap { listOf(it.x.toDouble(), it.y.toDouble()) }) }
      LinkBtn("Cancel", onCancel)
    }
  }
}
