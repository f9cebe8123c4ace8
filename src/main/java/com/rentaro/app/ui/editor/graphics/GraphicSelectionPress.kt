/*
 * Runs one press on the graphics drawn over the preview, from first touch until release, and turns
 * it into a keyframe seek, a part drag, a move, resize or rotate drag, or a tap that changes the
 * selection. A keyframe mark on the selected graphic's route is checked first. Then handles and
 * boxes are hit-tested in order, with the selected clip tested first. Each drag passes one step id
 * to every edit it makes. snapX/snapY carry guide lines to the caller during a move, and lastTap
 * persists between presses to detect double taps within 350 ms.
 */
package com.rentaro.app.ui.editor.graphics

import android.util.Log
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.GraphicSnap
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.model.GraphicGroups
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.GraphicsInstance
import com.rentaro.core.model.Graphics
import com.rentaro.core.model.PartOffset
import com.rentaro.render.graphics.GraphicsLayer
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The press-and-drag gesture on the graphics shown over the preview.
 */
suspend fun AwaitPointerEventScope.graphicSelectionPress(
    ge: GraphicsEditor,
    ctl: EditorController,
    reach: Float,
    knobUp: Float,
    fw: Float,
    fh: Float,
    hostView: View,
    winAt: MutableState<Offset>,
    lastTap: MutableState<Long>,
    snapX: MutableState<Float?>,
    snapY: MutableState<Float?>,
) {
    // requireUnconsumed = false lets the press start here even when another pointer handler has
    // already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    // 선택물 경로 위의 키프레임 표시를 누르면 그 시점으로 간다
    val selected = ge.selected
    // Pairs the selected graphic with the keyframe time KfMarks finds within 10 dp of the press;
    // stays null if nothing is selected, there is no route or no mark is near.
    val keyKite = selected?.let { g ->
        graphicRoute(ge, g, fw, fh)
            ?.let { l -> KfMarks.keyNear(l, down.position.x, down.position.y, 10.dp.toPx()) }
            ?.let { keyMs -> g to keyMs }
    }
    if (keyKite != null) {
        down.consume()
        // The key time is taken relative to the clip start, so startMs is added; e.g. clip at 2000
        // ms with key 500 seeks to 2500.
        ctl.seek(keyKite.first.startMs + keyKite.second) // 그 키프레임으로 이동
        // Consumes every event until all pointers lift, so the rest of this press reaches no other
        // handler.
        while (true) { // 손을 뗄 때까지 소비
            val e = awaitPointerEvent()
            e.changes.forEach { it.consume() }
            if (e.changes.none { c -> c.pressed }) break
        }
        return
    }
    // 선택물 핸들(이동·크기·회전)이 클립의 탭 모델을 이긴다.
    val sel = ge.selectedId?.let { id -> boxOf(ge, fw, fh, ctl, id)?.let { id to it } }
    // Clips showing at the current time, reversed so the last listed is tested first.
    val hits = Graphics.at(ge.graphics, ms(ctl)).asReversed()
    var hitId: String? = null
    // Handle codes are 0 none, 1 move, 2 resize, 3 turn, matching the log labels; side is the x
    // sign of the grabbed corner.
    var handle = 0
    var side = 1
    // 선택물은 지금 시점에 없더라도 맨 앞에서 본다
    var order = hits.map { it.id }
    // The selection is tested first even when it is not showing at this moment.
    if (sel != null && sel.first !in order) order = listOf(sel.first) + order
    for (clipId in order) {
        // Box values: [0],[1] centre in pixels, [2],[3] width and height in pixels, [4] rotation
        // in degrees.
        val m = (if (sel != null && clipId == sel.first) sel.second else boxOf(ge, fw, fh, ctl, clipId)) ?: continue
        if (clipId == sel?.first) {
            // The rotate knob is checked before the corners, so it wins where both are within
            // reach.
            if ((down.position - knob(knobUp, m)).getDistance() <= reach) { handle = 3; hitId = clipId; break }
            val cornerHit = listOf(1 to 1, -1 to 1, 1 to -1, -1 to -1)
                .firstOrNull { (sx, sy) -> (down.position - corner(m, sx, sy)).getDistance() <= reach }
            // Right corners give side +1, left corners -1; step() uses it to sign the width
            // change.
            if (cornerHit != null) { handle = 2; hitId = clipId; side = cornerHit.first; break }
        }
        if (hit(m, down.position)) { handle = 1; hitId = clipId; break }
    }
    if (GfxDemo.log) {
        val at = toScreen(hostView, winAt, down.position)
        val tag = hitId ?: "nothing"
        val part = listOf("none", "move", "resize", "turn")[handle]
        Log.i("RentaroGfx", "press at ${at.x.roundToInt()} ${at.y.roundToInt()} on $tag ($part), frame ${fw.roundToInt()}x${fh.roundToInt()}")
    }
    // 부위 모드 — 선택물 안을 누르면 그 자리의 부위를 옮긴다.
    if (ge.partsMode && sel != null && handle == 1 && hitId == sel.first) {
        val (id, sz) = sel
        val clip = ge.graphics.firstOrNull { it.id == id } ?: return
        val meta = ge.meta(clip.templateId) ?: return
        val cv = GraphicsLayer.drawnCanvas(meta, clip)
        // Negative rotation, so toDesign undoes the on-screen turn.
        val polar = Math.toRadians(-sz[4].toDouble())
        // 화면 델타를 회전을 풀어 디자인 캔버스 좌표로 바꾼다
        fun toDesign(dx: Float, dy: Float): Offset {
            // Scales screen pixels to design units by canvas size over box size; e.g. canvas 1000
            // wide shown 250 px wide makes 1 px equal 4 units.
            val x = (cos(polar) * dx - sin(polar) * dy).toFloat() * cv.first / sz[2]
            val y = (dx * sin(polar) + dy * cos(polar)).toFloat() * cv.second / sz[3]
            return Offset(x, y)
        }
        // Half the canvas is added because the box centre maps to the canvas middle and design
        // coordinates start at its corner.
        val local = toDesign(down.position.x - sz[0], down.position.y - sz[1]) + Offset(cv.first / 2f, cv.second / 2f)
        // A null hint means no part lies under the press; the drag then still consumes events but
        // changes nothing.
        val hitHint = runBlocking {
            pickPartKey(ge, clip, local)
        }
        down.consume()
        // The drag adds to the part's existing offset, or to zero if it has none.
        val start = hitHint?.let { clip.parts?.get(it) } ?: PartOffset(0f, 0f)
        val step = "part${System.nanoTime()}"
        var curved = false
        while (true) {
            val here = awaitPointerEvent().changes.firstOrNull() ?: break
            if (!here.pressed) break
            val drag = here.position - down.position
            // Movement under 3 dp is ignored until the drag has started; after that even small
            // moves are applied.
            if (!curved && hypot(drag.x, drag.y) < 3.dp.toPx()) continue
            here.consume()
            if (hitHint != null) {
                val d = toDesign(drag.x, drag.y)
                val moved = PartOffset(
                    (start.x + d.x).roundToInt().toFloat(),
                    (start.y + d.y).roundToInt().toFloat(),
                )
                ge.change(id, step) { cur ->
                    cur.copy(parts = (cur.parts ?: emptyMap()) + (hitHint to moved))
                }
            }
            curved = true
        }
        // 제자리 더블탭이면 부위 모드를 끈다
        if (!curved) {
            val tnow = System.currentTimeMillis()
            // A still press within 350 ms of the last tap turns parts mode off; lastTap is updated
            // either way.
            if (tnow - lastTap.value < 350L) ge.partsMode = false
            lastTap.value = tnow
        }
        return
    }
    val pressedId = hitId
    if (pressedId == null) {
        // 빈 곳을 누르면 선택을 닫는다
        if (ge.selectedId != null || ge.pick.isNotEmpty()) { down.consume(); ge.done() }
        return
    }
    down.consume() // 이 드래그는 그래픽이 가진다
    val base = ge.graphics.firstOrNull { it.id == pressedId } ?: return
    // Clip-relative time, clamped into the clip so keyframes are read inside its range.
    val at = (ms(ctl) - base.startMs).coerceIn(0L, base.durationMs)
    // 키프레임이 있으면 지금 시점에 보이는 값으로 본다 — 조작 전(before)
    val clip = if (base.kf == null) base else base.copy(
        box = GraphicsBox(
            Graphics.kfAt(base.kf?.get("x"), at, base.box.xPercent),
            Graphics.kfAt(base.kf?.get("y"), at, base.box.yPercent),
            Graphics.kfAt(base.kf?.get("w"), at, base.box.widthPercent),
        ),
        rotationDeg = Graphics.kfAt(base.kf?.get("rot"), at, base.rotationDeg ?: 0f),
    )
    val b0 = boxOf(ge, fw, fh, ctl, pressedId) ?: return
    // Starting angle of the press around the box centre; rotation follows the change from it.
    val theta = atan2((down.position.y - b0[1]).toDouble(), (down.position.x - b0[0]).toDouble())
    // 회전을 감안한 축정렬 반폭·반높이(%) — 스냅에 쓴다
    val r1 = Math.toRadians(b0[4].toDouble())
    // Half of the rotated box's axis-aligned extent in frame percent; e.g. 200×100 px turned 90°
    // in a 1000 px frame gives 100/1000×50 = 5.
    val snapHalfW = ((abs(b0[2] * cos(r1)) + abs(b0[3] * sin(r1))) / fw * 50.0).toFloat()
    val snapHalfH = ((abs(b0[2] * sin(r1)) + abs(b0[3] * cos(r1))) / fh * 50.0).toFloat()
    // 스냅 기준선 — 이 시점에 화면에 선 이웃.
    val now = ms(ctl)
    // Snap targets: other visible clips showing now; their x and y centres are passed to
    // GraphicSnap.axis for each axis.
    val neighbors = clip.let { sel0 ->
        ge.graphics.filter { it.id != sel0.id && it.hidden != true && now >= it.startMs && now < it.startMs + it.durationMs }
    }
    val ignoreX = neighbors.map { it.box.xPercent }
    val ignoreY = neighbors.map { it.box.yPercent }
    var log0 = "none"
    var log1 = "none"
    val dragId = "drag${System.nanoTime()}"
    val slop = 3.dp.toPx() // 탭과 움직임을 가르는 문턱
    val tray = ge.pick
    // A group moves together only on a move press of a clip that is not already selected.
    val group = if (handle != 1 || pressedId == ge.selectedId) emptyList()
        else GraphicGroups.members(ge.graphics, pressedId)
    val deeperModel = pressedId == ge.selectedId
    val multi = tray.size > 1 && pressedId in tray
    // 홀로 누른 클립은 바로 선택한다 — 쟁반·묶음·이미 선택된 것은 손을 뗄 때 정한다
    if (handle == 1 && !multi && group.isEmpty() && !deeperModel) ge.select(pressedId, false)
    var dragged = false
    // 함께 옮길 클립들 — 첫 끌기 때 정한다
    var heldByDrag: List<GraphicsInstance>? = null
    // On the first real movement this fixes the set moved together: the tray if the press is on
    // one of its members, else the group, which also becomes the pick; otherwise it stays null and
    // only this clip moves.
    fun startMany() {
        if (heldByDrag != null || handle != 1) return
        if (tray.size > 1 && tray.contains(pressedId)) {
            heldByDrag = ge.graphics.filter { tray.contains(it.id) }
            return
        }
        if (group.isNotEmpty() && !group.contains(ge.selectedId)) {
            ge.pick(group)
            heldByDrag = ge.graphics.filter { group.contains(it.id) }
        }
    }
    fun step(change: PointerInputChange) {
        val moved = change.position - down.position
        when (handle) {
            1 -> {
                // Pixel drag becomes frame percent; e.g. 50 px in a 1000 px frame adds 5.
                val snap1 = GraphicSnap.axis(clip.box.xPercent + moved.x / fw * 100f, snapHalfW, ignoreX)
                val snap2 = GraphicSnap.axis(clip.box.yPercent + moved.y / fh * 100f, snapHalfH, ignoreY)
                val sx = snap1.v
                val sy = snap2.v
                snapX.value = snap1.line; snapY.value = snap2.line
                log0 = "x=${snap1.line ?: "-"} y=${snap2.line ?: "-"}" // 로그용 요약
                log1 = "%.2f %.2f".format(
                    Locale.US,
                    clip.box.xPercent + moved.x / fw * 100f,
                    clip.box.yPercent + moved.y / fh * 100f,
                )
                // Positions are clamped to -50..150 and rounded to 0.1.
                val nx = Math.round(sx.coerceIn(-50f, 150f) * 10f) / 10f
                val ny = Math.round(sy.coerceIn(-50f, 150f) * 10f) / 10f
                val many = heldByDrag
                if (many != null) {
                    // Each picked clip is shifted by this clip's snapped change from its start.
                    ge.shiftPick(many, nx - clip.box.xPercent, ny - clip.box.yPercent, dragId)
                } else {
                    ge.moveOnPreview(clip.id, dragId, nx, ny)
                }
            }
            2 -> { // 모서리 크기 조절 — 회전된 가로축에 투영해 잰다; 방향 ±1
                val r2 = Math.toRadians(b0[4].toDouble())
                // Projects the drag onto the box's rotated horizontal axis.
                val lx = (moved.x * cos(r2) + moved.y * sin(r2)).toFloat()
                // The factor 200 makes width change by twice the projected move; e.g. 25 px right
                // in a 1000 px frame with side +1 adds 5, then clamped to 3..400.
                val factor = (clip.box.widthPercent + side * lx / fw * 200f).coerceIn(3f, 400f)
                ge.moveOnPreview(clip.id, dragId, null, null, (factor * 10f).roundToInt() / 10f)
            }
            3 -> {
                val ct = atan2((change.position.y - b0[1]).toDouble(), (change.position.x - b0[0]).toDouble())
                // Normalises into -180..180; e.g. 170 + 20 = 190 becomes -170.
                var cls = ((clip.rotationDeg ?: 0f) + Math.toDegrees(ct - theta).toFloat() + 540f) % 360f - 180f
                // 0/±90/180 근처면 그 각도에 붙인다
                for (stop in listOf(-180f, -90f, 0f, 90f, 180f)) if (abs(cls - stop) < 3f) cls = stop
                ge.moveOnPreview(
                    clip.id, dragId, null, null, null,
                    if (cls == 0f) null else (cls * 10f).roundToInt() / 10f, true,
                )
            }
        }
    }
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull() ?: break
        if (!change.pressed) break
        val moved = change.position - down.position
        // 문턱을 넘기 전까진 드래그가 아니다 — 제자리 두드림이 클립을 옮기지 않게
        if (!dragged && hypot(moved.x, moved.y) < slop) continue
        change.consume()
        startMany()
        step(change)
        dragged = true
    }
    // Guides clear when the press ends, dragged or not.
    snapX.value = null; snapY.value = null // 손을 뗐으면 선도 걷는다
    if (dragged && handle == 1 && GfxDemo.log) {
        val d = ctl.project.graphics.firstOrNull { it.id == clip.id }
        if (d != null) Log.i("RentaroGfx", "moved ${d.id} to x=${d.box.xPercent} y=${d.box.yPercent}, " +
            "guides $log0 (from ${clip.box.xPercent} ${clip.box.yPercent}, " +
            "dragged to $log1, half ${"%.2f".format(Locale.US, snapHalfW)} ${"%.2f".format(Locale.US, snapHalfH)}, " +
            "width ${d.box.widthPercent}, keyframed ${d.kf != null})")
    }
    if (!dragged) {
        // 탭: 쟁반이면 하나만, 묶음이면 묶음 전체를 고른다; 선택된 것을 더블탭하면 부위 모드를 토글
        val stamp = System.currentTimeMillis()
        if (multi) {
            ge.select(pressedId)
        } else if (group.isNotEmpty() && !group.contains(ge.selectedId)) {
            ge.pick(group)
        } else if (deeperModel && stamp - lastTap.value < 350L) {
            ge.partsMode = !ge.partsMode
        } else {
            ge.select(pressedId)
        }
        lastTap.value = stamp
    } else if (handle == 1 && heldByDrag == null) {
        ge.select(pressedId)
    }
    if (GfxDemo.log && handle == 1) {
        Log.i("RentaroGfx", "press on $pressedId ${if (dragged) "dragged" else "tapped"}: selected ${ge.selectedId}, picked ${ge.pick}")
    }
}
