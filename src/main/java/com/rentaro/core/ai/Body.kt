/*
 * Turns body slider values into a backward image warp around a detected pose. Values are cleaned
 * by sanitize or taken from a Beauty by of, and native folds the direct sliders and the three
 * preset sliders into one amount per body feature. rig combines those amounts with pose points
 * into a Rig of anchors and coefficients, or returns null when there is nothing to warp. sample,
 * or the equivalent Fast.sample that grid uses, maps each output point to the source point it
 * reads, and grid stores these as offsets on a mesh sized by gridSize. drawRegion paints a white
 * body mask and regionBox bounds it, so both must keep the same geometry.
 */
package com.rentaro.core.ai

import com.rentaro.core.model.Beauty
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign

object Body {
  /**
   * One slider with its allowed range. Kind "skin" marks the items that warpOn ignores. The preset
   * keys are also listed by name in native.
   */
  class Item(val key: String, val label: String, val min: Float, val max: Float, val kind: String)

  val ITEMS = listOf(
    Item("refined", "Refined", 0f, 100f, "preset"),
    Item("proportional", "Proportional", -100f, 100f, "preset"),
    Item("curve", "Curve", 0f, 100f, "preset"),
    Item("head", "Head", 0f, 100f, "item"),
    Item("neck", "Neck", 0f, 100f, "item"),
    Item("arms", "Arms", 0f, 100f, "item"),
    Item("straightShoulders", "Straight shoulders", 0f, 100f, "item"),
    Item("wideShoulders", "Wide shoulders", -50f, 50f, "item"),
    Item("body", "Body", 0f, 100f, "item"),
    Item("waist", "Waist", 0f, 100f, "item"),
    Item("slimLegs", "Slim legs", 0f, 100f, "item"),
    Item("longLegs", "Long legs", 0f, 100f, "item"),
    Item("chest", "Chest", -50f, 50f, "item"),
    Item("hips", "Hips", -50f, 50f, "item"),
    Item("bodySmooth", "Smooth", 0f, 100f, "skin"),
    Item("bodyBrighten", "Brighten", 0f, 100f, "skin"),
  )
  /**
   * Key lookup used by sanitize and native. native calls getValue on it, so every NATIVES key must
   * also appear in ITEMS or native throws.
   */
  private val ITEM = ITEMS.associateBy { it.key }

  /**
   * Keeps only known keys with finite values, clamped to the item range and rounded to whole
   * numbers. Values that end up at zero are dropped, so the result holds only nonzero entries.
   */
  fun sanitize(raw: Map<String, Float>): Map<String, Float> = buildMap {
    for ((k, v0) in raw) {
      val it = ITEM[k] ?: continue
      val v = v0
      if (!v.isFinite()) continue
      // Example: chest 73.6 clamps to 50 and is kept. head 0.4 rounds to 0 and is dropped.
      val vv = v.coerceIn(it.min, it.max).roundToInt().toFloat()
      if (vv != 0f) put(k, vv)
    }
  }

  /**
   * on counts any nonzero value, including skin items and unknown keys. warpOn looks only at
   * non-skin ITEMS keys, so a map with only Smooth set is on but not warpOn.
   */
  fun on(b: Map<String, Float>?): Boolean = b != null && b.values.any { it != 0f }
  fun warpOn(b: Map<String, Float>?): Boolean = b != null && ITEMS.any {
    it.kind != "skin" && (b[it.key] ?: 0f) != 0f
  }

  /**
   * Returns null when there is no Beauty, when its off map switches "body" off, or when no body
   * values are stored.
   */
  fun of(b: Beauty?): Map<String, Float>? =
    if (b == null || b.off["body"] == true || b.body.isEmpty()) null else b.body

  // ═══ 반자동 핵심 ═══
  private val NATIVES = listOf("head", "neck", "arms", "straightShoulders", "wideShoulders",
    "body", "waist", "slimLegs", "longLegs", "chest", "hips")

  // [positive, negative] = [큰쪽, 작은쪽].
  private val MAXIMA = mapOf(
    "head" to (0.20 to 0.20),
    "neck" to (0.55 to 0.55),
    "arms" to (1.00 to 1.00),
    "straightShoulders" to (1.00 to 1.00),
    "wideShoulders" to (2.00 to 2.00),
    "body" to (0.30 to 0.30),
    "waist" to (0.25 to 0.25),
    "slimLegs" to (1.00 to 1.00),
    "longLegs" to (0.35 to 0.35),
    "chest" to (1.10 to 0.60),
    "hips" to (1.40 to 0.84),
  )

  // AI 자동 비례 — native 가중치. 보정값 = Σ weight × (level/100)
  private val AUTO_TABLES = mapOf(
    "refined" to mapOf("neck" to 0.22, "head" to 0.08, "arms" to 0.40, "longLegs" to 0.035, "body" to 0.09),
    "proportional" to mapOf("head" to 0.10, "longLegs" to 0.07, "neck" to 0.44, "body" to 0.21),
    "curve" to mapOf("chest" to 0.50, "hips" to 0.84, "neck" to 0.385, "arms" to 0.40,
      "wideShoulders" to 0.30, "body" to 0.21, "waist" to 0.40, "longLegs" to 0.0525,
      "head" to 0.14, "slimLegs" to 0.15),
  )

  /** native 항목별 최종 보정값 = 직접 조정값 + AI 자동 가중치 합. */
  fun native(b: Map<String, Float>?): Map<String, Double> {
    // Every native key starts at 0, so later getValue calls never miss a key, and a null map
    // yields all zeros.
    val out = NATIVES.associateWith { 0.0 }.toMutableMap()
    if (b == null) return out
    // 직접 조정 level → max × (level / 범위), 음수 범위 항목은 50 기준
    for (k in NATIVES) {
      val it = ITEM.getValue(k); val lev = (b[k] ?: 0f).toDouble()
      // Items with a negative minimum (wideShoulders, chest, hips) span ±50, so 50 is their full
      // scale. The others use 100.
      val scale = if (it.min < 0) 50.0 else 100.0
      val mx = MAXIMA.getValue(k)
      // A positive level uses the first maximum and a negative level uses the second. Example:
      // chest 25 gives 1.10 × 25/50 = 0.55, and chest −25 gives 0.60 × (−0.5) = −0.30.
      out[k] = out.getValue(k) + (if (lev > 0) mx.first else mx.second) * (lev / scale)
    }
    // AI 자동(preset) ±100 → ±각각 가중치
    for (key in listOf("refined", "proportional", "curve")) {
      val lvN = (b[key] ?: 0f).toDouble() / 100
      if (lvN == 0.0) continue
      val table = AUTO_TABLES.getValue(key)
      // proportional 음수는 절댓값의 50% 만 적용
      val sc = if (key == "proportional" && lvN < 0) Math.abs(lvN) * 0.5 else lvN
      for ((k, w) in table) out[k] = out.getValue(k) + w * sc
    }
    return out
  }

  // ═══ 렌더러 코어 ═══
  // pose: 점마다 (x, y, visibility) 3개씩.
  class V(val x: Double, val y: Double)
  /**
   * Point i occupies pose[i*3] to pose[i*3+2]. The third value is the visibility that every
   * threshold test reads.
   */
  private fun vis(pose: FloatArray, i: Int) = pose[i * 3 + 2].toDouble()
  /**
   * Scales raw coordinates by sx and sy. rig stores these same factors as the canvas extent W and
   * H.
   */
  private fun pt(pose: FloatArray, i: Int, sx: Double, sy: Double) = V(pose[i * 3] * sx, pose[i * 3 + 1] * sy)
  private fun mid(a: V, b: V) = V((a.x + b.x) / 2, (a.y + b.y) / 2)
  private fun dist(a: V, b: V) = hypot(a.x - b.x, a.y - b.y)
  /**
   * Smoothstep: 0 at or below 0, 1 at or above 1, with zero slope at both ends.
   */
  private fun smooth(x: Double): Double { val c = x.coerceIn(0.0, 1.0); return c * c * (3 - 2 * c) }
  /**
   * Cosine falloff: 1 at 0, 0.5 at 0.5 and 0 from 1 on. Negative input is treated as 0.
   */
  private fun cosFall(x: Double) = if (x >= 1) 0.0 else (cos(PI * max(0.0, x)) * 0.5 + 0.5)

  /** 포즈와 native 값으로 한 번 구성하는 변형 상수. */
  class Rig(
    val W: Double, val H: Double,
    val S: V, val Hp: V, val d: Double,
    val Wc: V,
    val head: V, val L: Double,
    val rHead: Double, val rBody: Double, val rWaist: Double,
    val legS: Double, val y1: Double, val y2: Double,
    val neckLift: Double,
    val arms: List<V>, val armK: Double,        // [12·14·16, 11·13·15]
    val legs: List<V>, val legK: Double,
    val armsSeen: BooleanArray, val legsSeen: BooleanArray,
    val shoulders: List<V>, val shLift: Double, // [12, 11]
    val rShoulders: Double,
    val chest: List<V>, val chestK: Double,
    val rHips: Double,
    val key: Double,
  )

  /** 변형할 항목이 없거나 어깨가 안 보이면 null. */
  fun rig(pose: FloatArray?, b: Map<String, Float>?, sx: Double, sy: Double): Rig? {
    // 99 floats hold 33 points. A map with only skin items set produces no Rig.
    if (pose == null || pose.size < 99 || !warpOn(b)) return null
    if (vis(pose, 11) < 0.4 || vis(pose, 12) < 0.4) return null
    // shoulder center / mid-hip / spine / width
    val S = mid(pt(pose, 11, sx, sy), pt(pose, 12, sx, sy))
    val hipsOk = vis(pose, 23) > 0.3 && vis(pose, 24) > 0.3
    val d = dist(pt(pose, 11, sx, sy), pt(pose, 12, sx, sy))
    // When either hip is poorly visible, the hip centre is placed 1.4 shoulder widths straight
    // below the shoulder centre.
    val Hp = if (hipsOk) mid(pt(pose, 23, sx, sy), pt(pose, 24, sx, sy)) else V(S.x, S.y + d * 1.4)
    // Spine length has a floor of 8. This value, not the shoulder width d, becomes Rig.d, so every
    // radius in sample is measured in spine lengths.
    val spineY = max(8.0, dist(S, Hp))
    // 허리 기준점 = 어깨~골반 사이 70% 지점.
    val Wc = V(S.x * 0.3 + Hp.x * 0.7, S.y * 0.3 + Hp.y * 0.7)

    // ── 머리: 보이는 얼굴점의 중심
    val faceIdx = intArrayOf(0, 2, 5, 7, 8)
    val facePts = faceIdx.filter { vis(pose, it) > 0.3 }.map { pt(pose, it, sx, sy) }.toMutableList()
    // With no visible face point, the head is placed 0.45 spine lengths above the shoulder centre.
    // This keeps facePts non-empty for the averages and min/max below.
    if (facePts.isEmpty()) facePts.add(V(S.x, S.y - spineY * 0.45))
    val head = V(facePts.sumOf { it.x } / facePts.size, facePts.sumOf { it.y } / facePts.size)
    // 머리 기준점: 얼굴 중심에서 허리 기준점 쪽으로 x 를 30% 옮김
    val na = V(head.x + (Wc.x - head.x) * 0.3, head.y)
    // Head size L is the largest of face width, face height and 0.3 spine. The spine term stops a
    // single face point from giving a size of zero.
    val L = max(facePts.maxOf { it.x } - facePts.minOf { it.x },
                max(facePts.maxOf { it.y } - facePts.minOf { it.y }, spineY * 0.3))

    val au = native(b)
    // neckY lies 0.2 spine below the hip centre and is passed as Rig.y2, the lower end of the
    // leg-stretch ramp. y1 sits 0.63 spine above it, which is 0.43 spine above the hips.
    val neckY = Hp.y + spineY * 0.2
    val rb = b?.get("proportional")?.toDouble() ?: 0.0
    // ── 항목별 변형 계수
    val rHead = 1 + min(0.35, au.getValue("head") * 1.1)
    val rBody = 1 + au.getValue("body")
    val rWaist = 1 + min(0.45, au.getValue("waist"))
    val legS = 1 + min(0.40, au.getValue("longLegs") * 0.77)
    val y1 = neckY - spineY * 0.63
    val nl0 = au.getValue("neck") * 0.15 * spineY
    // ── 팔/다리 사슬별.
    fun seg(a: Int, b2: Int, c: Int) = listOf(pt(pose, a, sx, sy), pt(pose, b2, sx, sy), pt(pose, c, sx, sy))
    fun seen(vararg idx: Int) = idx.all { vis(pose, it) > 0.4 }
    val armK = min(0.35, au.getValue("arms") * 0.22)
    val rawArms = seg(12, 14, 16) + seg(11, 13, 15)
    val armsSeen = booleanArrayOf(seen(12, 14), seen(11, 13))
    val legK = min(0.30, au.getValue("slimLegs") * 0.18)
    val rawLegs = seg(24, 26, 28) + seg(23, 25, 27)
    val legsSeen = booleanArrayOf(seen(24, 26), seen(23, 25))
    val straightAmt = au.getValue("straightShoulders") * 0.05 * spineY
    // A positive wideShoulders amount makes this factor fall below 1. Example: 0.4 gives 0.98.
    val shHeavy = 1 - au.getValue("wideShoulders") * 0.05
    val chestAmt = max(-0.12, min(0.16, au.getValue("chest") * 0.13))
    val rHips = 1 - au.getValue("hips") * 0.07
    // proportional → 세로 비율 계수
    val bodyScale = if (rb > 0) rb / 100 * 0.1 else rb / 100 * 0.2
    // Arguments are positional. na goes into head, neckY into y2, nl0 into neckLift, straightAmt
    // into shLift, shHeavy into rShoulders, and bodyScale into key.
    return Rig(
      sx, sy, S, Hp, spineY, Wc, na, L,
      rHead, rBody, rWaist, legS,
      y1, neckY, nl0,
      rawArms, armK, rawLegs, legK, armsSeen, legsSeen,
      listOf(pt(pose, 12, sx, sy), pt(pose, 11, sx, sy)),
      straightAmt, shHeavy,
      listOf(chest(d, S, Hp, pose, sx, sy, +1), chest(d, S, Hp, pose, sx, sy, -1)),
      chestAmt, rHips,
      bodyScale,
    )
  }

  private fun chest(width: Double, S: V, Hp: V, pose: FloatArray, sx: Double, sy: Double, sign: Int): V {
    // Unit vector along the shoulder line from point 12 toward point 11. A zero width divides by 1
    // instead, which leaves the zero difference unchanged.
    val ux = (pt(pose, 11, sx, sy).x - pt(pose, 12, sx, sy).x) / (if (width == 0.0) 1.0 else width)
    val uy = (pt(pose, 11, sx, sy).y - pt(pose, 12, sx, sy).y) / (if (width == 0.0) 1.0 else width)
    // 어깨~골반 30% 지점에서 어깨선 방향으로 어깨너비의 ±24%.
    val base = V(S.x + (Hp.x - S.x) * 0.3, S.y + (Hp.y - S.y) * 0.3)
    // The two centres sit 30% of the way from shoulders to hips, offset by ±0.24 shoulder widths.
    // The +1 side lies toward point 11.
    return V(base.x + ux * sign * width * 0.24, base.y + uy * sign * width * 0.24)
  }

  // 몸 영역(몸통·팔·다리·목)을 흰색으로 그린다.
  fun drawRegion(ctx: Ctx2D, pose: FloatArray?, sx: Double, sy: Double) {
    if (pose == null || pose.size < 99) return
    if (vis(pose, 11) < 0.4 || vis(pose, 12) < 0.4) return
    fun p(i: Int) = pt(pose, i, sx, sy)
    val d = dist(p(11), p(12))
    // Blur is 4% of the shoulder width, at least 1, rounded to one decimal. Example: d = 200 gives
    // 8.0. regionBox repeats this formula.
    ctx.blur = (max(1.0, 0.04 * d) * 10).roundToInt() / 10.0
    ctx.fillStyle(Paint2D.Solid(0xFFFFFF, 1.0))
    ctx.strokeStyle(Paint2D.Solid(0xFFFFFF, 1.0))
    ctx.lineCap = "round"
    ctx.lineJoin = "round"
    // 몸통 4점
    val hipsOk = vis(pose, 23) > 0.3 && vis(pose, 24) > 0.3
    val body = if (hipsOk) listOf(p(12), p(11), p(23), p(24))
               else listOf(p(12), p(11), V(p(11).x, 1.2 * sy), V(p(12).x, 1.2 * sy))
    ctx.beginPath()
    body.forEachIndexed { i, v -> if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y) }
    ctx.closePath()
    ctx.fill()
    // 팔/다리 — 보이는 점이 2개 이상일 때만 선으로
    fun bone(ids: IntArray, width: Double) {
      // Hidden points are skipped and the remaining ones are joined directly. For example, 12
      // connects straight to 16 when 14 is hidden.
      val pts = ids.filter { vis(pose, it) > 0.3 }
      if (pts.size < 2) return
      ctx.lineWidth = width
      ctx.beginPath()
      pts.forEachIndexed { i, id ->
        val v = p(id)
        if (i > 0) ctx.lineTo(v.x, v.y) else ctx.moveTo(v.x, v.y)
      }
      ctx.stroke()
    }
    bone(intArrayOf(12, 14, 16, 20), d * 0.30); bone(intArrayOf(11, 13, 15, 19), d * 0.30)
    bone(intArrayOf(24, 26, 28), d * 0.42); bone(intArrayOf(23, 25, 27), d * 0.42)
    // 목 선분: 어깨 중점에서 코 쪽으로 60%
    val na = mid(p(11), p(12))
    // Point 0 is used for the neck direction without a visibility check.
    val headPos = p(0)
    ctx.lineWidth = d * 0.35
    ctx.beginPath()
    ctx.moveTo(na.x, na.y)
    ctx.lineTo(na.x + (headPos.x - na.x) * 0.6, na.y + (headPos.y - na.y) * 0.6)
    ctx.stroke()
    // Blur is cleared so that later drawing on the same context is not blurred.
    ctx.blur = 0.0
  }

  // drawRegion 이 그리는 영역을 감싸는 상자 [x0, y0, x1, y1]. 해당 없으면 null.
  fun regionBox(pose: FloatArray?, sx: Double, sy: Double): DoubleArray? {
    // Needs the same early returns as drawRegion so that the box exists exactly when the mask is
    // drawn.
    if (pose == null || pose.size < 99) return null
    if (vis(pose, 11) < 0.4 || vis(pose, 12) < 0.4) return null
    fun p(i: Int) = pt(pose, i, sx, sy)
    val d = dist(p(11), p(12))
    val blur = (max(1.0, 0.04 * d) * 10).roundToInt() / 10.0
    var minX = Double.POSITIVE_INFINITY; var minY = minX
    var maxX = Double.NEGATIVE_INFINITY; var maxY = maxX
    fun add(v: V, pad: Double) {
      minX = min(minX, v.x - pad); minY = min(minY, v.y - pad)
      maxX = max(maxX, v.x + pad); maxY = max(maxY, v.y + pad)
    }
    // 몸통 4점 (pad 0)
    val hipsOk = vis(pose, 23) > 0.3 && vis(pose, 24) > 0.3
    val body = if (hipsOk) listOf(p(12), p(11), p(23), p(24))
               else listOf(p(12), p(11), V(p(11).x, 1.2 * sy), V(p(12).x, 1.2 * sy))
    // The filled torso has no stroke width, so its corners need no padding.
    val solidPad = 0.0; body.forEach { add(it, solidPad) }
    // 팔/다리 — 굵기 d*{0.30 팔, 0.42 다리}, 보이는 점 2개 이상일 때만 (drawRegion 과 같음)
    fun bone(ids: IntArray, widthK: Double) {
      val pts = ids.filter { vis(pose, it) > 0.3 }
      if (pts.size < 2) return
      // The pad is half the stroke width drawRegion uses for that chain.
      val pad = d * widthK / 2
      pts.forEach { add(p(it), pad) }
    }
    bone(intArrayOf(12, 14, 16, 20), 0.30); bone(intArrayOf(11, 13, 15, 19), 0.30)
    bone(intArrayOf(24, 26, 28), 0.42); bone(intArrayOf(23, 25, 27), 0.42)
    // 목 선분 — pad = 선 굵기/2
    val na = mid(p(11), p(12))
    val headPos = p(0)
    val headPad = d * 0.35 / 2
    add(na, headPad)
    add(V(na.x + (headPos.x - na.x) * 0.6, na.y + (headPos.y - na.y) * 0.6), headPad)
    // blur 번짐 + 여유 4px, 캔버스로 클램프
    val margin = 3 * blur + 4
    val x0 = max(0.0, minX - margin); val y0 = max(0.0, minY - margin)
    val x1 = min(sx, maxX + margin); val y1 = min(sy, maxY + margin)
    // Returns null when clamping leaves an empty box, for example when the body lies entirely off
    // the canvas.
    if (x1 <= x0 || y1 <= y0) return null
    return doubleArrayOf(x0, y0, x1, y1)
  }

  // ═══ 변형 필드 ═══
  // 중심에서 offset 방향 가장자리까지(최대 limit) 대비 거리 비율.
  private fun reach(offset: Double, center: Double, limit: Double, extent: Double) =
    abs(offset) / max(1.0, min(limit, if (offset < 0) center else extent - center))

  /**
   * Each arm or leg chain has two segments, a→b and b→c. The point is projected onto each segment,
   * and the offset from the closest point is scaled by strength. Contributions are added into out,
   * so several chains can act on one point.
   */
  private fun limb(px: Double, py: Double, pts: List<V>, radius: Double, strength: Double, out: DoubleArray) {
    var dx = 0.0; var dy = 0.0
    for (i in 0..1) {
      val a = pts[i]; val c = pts[i + 1]
      val vx = c.x - a.x; val vy = c.y - a.y
      val vv = (vx * vx + vy * vy).let { if (it == 0.0) 1.0 else it }
      // t is the clamped projection parameter along the segment. A zero-length segment divides by
      // 1 instead, which gives t = 0.
      val t = (((px - a.x) * vx + (py - a.y) * vy) / vv).coerceIn(0.0, 1.0)
      val cx = a.x + vx * t; val cy = a.y + vy * t
      val rx = px - cx; val ry = py - cy
      val r = hypot(rx, ry) / radius
      if (r >= 1) continue
      // (1 − r²)² is 1 on the bone and 0 at the radius edge.
      val falloff = (1 - r * r).pow(2.0)
      // 첫 구간은 관절 쪽, 둘째 구간은 끝점 쪽을 약하게
      val wrist = if (i == 0) smooth(t / 0.25) else smooth((1 - t) / 0.2) * 0.9 + 0.1
      // A positive strength makes each point read from farther from the bone, which pulls the
      // limb's content inward.
      dx += rx * strength * (falloff * wrist)
      dy += ry * strength * (falloff * wrist)
    }
    out[0] += dx; out[1] += dy
  }

  /** 점 (px, py) 가 가져올 원본 좌표를 o 에 쓴다. */
  fun sample(r: Rig, px: Double, py: Double, o: DoubleArray) {
    // 변위 누적기
    val dx0 = doubleArrayOf(0.0, 0.0)
    // This is spine length. The chest centres use shoulder width instead.
    val d = r.d
    // 머리
    run {
      val dy = py - r.head.y; val dx = px - r.head.x
      // reach divides |offset| by the smaller of the limit and the distance to the canvas edge on
      // that side, with a floor of 1. Example: offset −30 with centre 20 and limit 50 gives 30/20
      // = 1.5, which falls outside. Effects therefore fade out before reaching an edge.
      val au = reach(dy, r.head.y, if (dy < 0) r.L * 1.4 else r.L * 1.3, r.H)
      val rx = reach(dx, r.head.x, 1.10 * r.L, r.W) /
               if (dy > 0) max(0.05, (1 - min(1.0, au)).pow(0.30)) else 1.0
      if (rx < 1 && au < 1) {
        val fall = (1 - smooth(rx)) * (1 - au.pow(3.0))
        // Reading from (rHead − 1) farther from the centre shows the head smaller.
        dx0[0] += dx * (r.rHead - 1) * fall
        dx0[1] += dy * (r.rHead - 1) * fall
      }
    }
    // 목
    if (r.neckLift != 0.0) {
      val faceBottom = r.head.y + r.L * 0.6
      val headTop = faceBottom; val shT = r.S.y
      val fall = cosFall(abs(px - r.S.x) / (d * 1.30))
      if (py < shT && shT > headTop) {
        // Lift is 1 above the face bottom and falls linearly to 0 at the shoulder line. Positive
        // neckLift reads from below, which moves the head up and stretches the neck.
        val lift = if (py <= headTop) 1.0 else (shT - py) / (shT - headTop)
        dx0[1] += r.neckLift * fall * lift
      }
    }
    // 몸통
    if (r.rBody != 1.0) {
      val cx = (r.S.x + r.Hp.x) / 2; val dx = px - cx
      val lim = d * 0.80
      // Vertically the effect is full at the shoulder line and everywhere below it. Above the
      // shoulders it fades over 0.8 spine lengths.
      val ry = reach(dx, cx, lim, r.W); val a = (r.S.y - py) / lim
      if (ry < 1 && a < 1)
        dx0[0] += dx * (r.rBody - 1) * (1 - smooth(ry)) * (if (a > 0) cosFall(a) else 1.0)
    }
    // 허리
    if (r.rWaist != 1.0) {
      val dx = px - r.Wc.x
      val ry = reach(dx, r.Wc.x, d * 0.60, r.W)
      val a = abs(py - r.Wc.y) / (d * 0.40)
      // The waist band reaches 0.6 spine lengths sideways and 0.4 spine lengths vertically from
      // Wc.
      if (ry < 1 && a < 1) dx0[0] += dx * (r.rWaist - 1) * (1 - smooth(ry)) * cosFall(a)
    }
    // 팔/다리
    if (r.armK != 0.0)
      for (k in 0..1) if (r.armsSeen[k])
        // Entries 0–2 form the chain through 12, 14 and 16, and entries 3–5 the chain through 11,
        // 13 and 15. armsSeen uses the same order.
        limb(px, py, r.arms.subList(k * 3, k * 3 + 3), d * 0.16, r.armK, dx0)
    if (r.legK != 0.0)
      for (k in 0..1) if (r.legsSeen[k])
        limb(px, py, r.legs.subList(k * 3, k * 3 + 3), d * 0.22, r.legK, dx0)
    // 어깨 높이: 어깨점 주변 수직 변위.
    if (r.shLift != 0.0)
      for (sh in r.shoulders) {
        // z0 points away from the body centre. When the shoulder sits exactly at S.x, z0 is 1.
        val z0 = sign(sh.x - r.S.x).let { if (it == 0.0) 1.0 else it }
        val dq = hypot(px - sh.x, py - sh.y) / (d * 0.35)
        // The side weight is 0.5 at the shoulder point. It rises to 1 at 0.2 spine lengths outward
        // and drops to 0 at 0.2 spine lengths inward.
        if (dq < 1) dx0[1] += r.shLift * cosFall(dq) *
                              smooth(z0 * (px - sh.x) / (d * 0.4) + 0.5)
      }
    // 어깨 너비
    if (r.rShoulders != 1.0) {
      val dx = px - r.S.x
      val ry = reach(dx, r.S.x, d * 1.30, r.W)
      // The vertical band reaches 0.3 spine lengths above the shoulder line and 0.45 below it.
      // When rShoulders is below 1, points read from nearer the centre, which widens this band.
      val a = (py - r.S.y) / (if (py < r.S.y) d * 0.30 else d * 0.45)
      if (ry < 1 && abs(a) < 1)
        dx0[0] += dx * (r.rShoulders - 1) * (1 - smooth(ry)) * cosFall(abs(a))
    }
    // 가슴: 양쪽 중심점 방사 변위, 반경은 화면 가장자리까지로 제한.
    if (r.chestK != 0.0)
      for (cp in r.chest) {
        val rx = px - cp.x; val ry = py - cp.y
        // The radius is capped by the distance to every canvas edge, so the chest displacement
        // never reads past the image.
        val rTP = minOf(d * 0.22, cp.x, r.W - cp.x, cp.y, r.H - cp.y)
        val rr = max(1.0, rTP)
        val n = hypot(rx, ry) / rr
        if (n < 1) {
          val fall = cosFall(n)
          // Subtracting reads from nearer the centre, so a positive chestK enlarges the area
          // around each point.
          dx0[0] -= rx * r.chestK * fall
          dx0[1] -= ry * r.chestK * fall
        }
      }
    // 엉덩이
    if (r.rHips != 1.0) {
      val dx = px - r.Hp.x
      val ry = reach(dx, r.Hp.x, d * 1.00, r.W)
      // 중심점 = 힙 중앙 + 0.05d
      val a = abs(py - (r.Hp.y + d * 0.05)) / (d * 0.35)
      if (ry < 1 && a < 1) dx0[0] += dx * (r.rHips - 1) * (1 - smooth(ry)) * cosFall(a)
    }
    // 다리 길이: y1~y2 는 점진, y2 아래는 선형.
    if (r.legS != 1.0) {
      val zs = 1 - 1 / r.legS; val span = r.y2 - r.y1
      // Below y2 the source moves by 1/legS per pixel. Between y1 and y2 a quadratic ramp reaches
      // the same value and slope at y2. Example: span 63 and legS 1.2 give zs = 1/6, and an offset
      // of −5.25 at y2 from both formulas.
      if (py > r.y2) dx0[1] += r.y2 - span * zs / 2 + (py - r.y2) / r.legS - py
      else if (py > r.y1) dx0[1] -= ((py - r.y1).pow(2.0) / (span * 2.0)) * zs
    }
    // Clamping to the canvas happens before the proportional step, so that step always works on an
    // in-range y.
    var ox = (px + dx0[0]).coerceIn(0.0, r.W)
    var oy = (py + dx0[1]).coerceIn(0.0, r.H)
    // 세로 비율(proportional): 한쪽 끝으로 갈수록 폭과 높이를 압축.
    if (r.key != 0.0) {
      // tb runs from 0 to 1 from the top when key is positive, and from the bottom when key is
      // negative. x is pulled toward the centre line by 1/sy, more strongly toward the tb = 1 end.
      val kv = 1 / (1 - abs(r.key)); val tb = if (r.key > 0) oy / r.H else 1 - oy / r.H
      val sy = 1 + (kv - 1) * tb.coerceIn(0.0, 1.0)
      ox = (ox - r.W / 2) / sy + r.W / 2
      // Example: key 0.1 gives kv ≈ 1.111, and at tb = 1 ny = 1/1.0556 ≈ 0.947. At tb = 0 the
      // mapping stays at 0.
      val ny = tb / (1 + (kv - 1) * tb * 0.5)
      oy = if (r.key > 0) ny * r.H else (1 - ny) * r.H
    }
    o[0] = ox; o[1] = oy
  }

  /** 짧은 변 기준 약 64칸, 각 변 최소 8칸인 격자 크기. */
  fun gridSize(w: Int, h: Int): IntArray {
    // Example: 1080×1920 gives cell 16.875 and a 64×114 grid. Images whose shorter side is under
    // 64 keep cell 1, and each side has at least 8 points.
    val nuonce = max(1.0, min(w, h) / 64.0)
    return intArrayOf(max(8, (w / nuonce).roundToInt()), max(8, (h / nuonce).roundToInt()))
  }

  /** 격자점마다 변형 후 좌표와의 차이(dx, dy)를 out 에 채운다. */
  fun grid(r: Rig, gw: Int, gh: Int, out: FloatArray) {
    val fast = Fast(r); val o = DoubleArray(2)
    for (gy in 0 until gh) for (gx in 0 until gw) {
      // Grid points span from 0 to W and H inclusive. out needs gw × gh × 2 floats.
      val px = gx.toDouble() / (gw - 1) * r.W
      val py = gy.toDouble() / (gh - 1) * r.H
      fast.sample(px, py, o)
      // Row-major layout with dx and dy interleaved. Each value is the source point minus the grid
      // point.
      val i = (gy * gw + gx) * 2
      out[i] = (o[0] - px).toFloat(); out[i + 1] = (o[1] - py).toFloat()
    }
  }

  /** sample 과 같은 계산을 격자용으로 — 팔/다리 점 배열을 미리 잡고, 반경 밖은 제곱 거리로 먼저 거른다. */
  class Fast(private val r: Rig) {
    /**
     * The right chains (12/14/16, 24/26/28) come first and the left chains second, matching
     * armsSeen and legsSeen.
     */
    private val ARMA = r.arms.subList(0, 3).toTypedArray(); private val ARMB = r.arms.subList(3, 6).toTypedArray()
    private val LEGA = r.legs.subList(0, 3).toTypedArray(); private val LEGB = r.legs.subList(3, 6).toTypedArray()
    private var ax = 0.0; private var ay = 0.0   // sample 한 번 동안 누적하는 변위
    private fun limb2(px: Double, py: Double, pts: Array<V>, radius: Double, strength: Double) {
      val rr = radius * radius
      for (i in 0..1) {
        val a = pts[i]; val c = pts[i + 1]
        val vx = c.x - a.x; val vy = c.y - a.y
        val vv = (vx * vx + vy * vy).let { if (it == 0.0) 1.0 else it }
        val t = (((px - a.x) * vx + (py - a.y) * vy) / vv).coerceIn(0.0, 1.0)
        val cx = a.x + vx * t; val cy = a.y + vy * t
        val rx = px - cx; val ry = py - cy
        // The squared-distance test skips the square root for points outside the radius.
        if (rx * rx + ry * ry >= rr) continue
        val n = hypot(rx, ry) / radius
        if (n >= 1) continue
        val falloff = (1 - n * n).pow(2.0)
        val wrist = if (i == 0) smooth(t / 0.25) else smooth((1 - t) / 0.2) * 0.9 + 0.1
        ax += rx * strength * (falloff * wrist); ay += ry * strength * (falloff * wrist)
      }
    }
    fun sample(px: Double, py: Double, o: DoubleArray) {
      // ax and ay are shared fields reset on each call, so calls on one instance must not overlap.
      // Each step must stay in step with Body.sample so that grid matches it.
      ax = 0.0; ay = 0.0
      val d = r.d
      run {     // 머리
        val dy = py - r.head.y; val dx = px - r.head.x
        val au = reach(dy, r.head.y, if (dy < 0) r.L * 1.4 else r.L * 1.3, r.H)
        // Returning when au ≥ 1 gives the same result as Body.sample's combined test, because the
        // falloff requires au < 1 there.
        if (au >= 1) return@run
        val rx = reach(dx, r.head.x, 1.10 * r.L, r.W) / if (dy > 0) max(0.05, (1 - min(1.0, au)).pow(0.30)) else 1.0
        if (rx >= 1) return@run
        val fall = (1 - smooth(rx)) * (1 - au.pow(3.0))
        ax += dx * (r.rHead - 1) * fall; ay += dy * (r.rHead - 1) * fall
      }
      if (r.neckLift != 0.0) {
        val faceBottom = r.head.y + r.L * 0.6; val shT = r.S.y
        if (py < shT && shT > faceBottom) {
          val fall = cosFall(abs(px - r.S.x) / (d * 1.30))
          ay += r.neckLift * fall * (if (py <= faceBottom) 1.0 else (shT - py) / (shT - faceBottom))
        }
      }
      if (r.rBody != 1.0) {
        val cx = (r.S.x + r.Hp.x) / 2; val dx = px - cx
        val lim = d * 0.80
        val ry = reach(dx, cx, lim, r.W); val a = (r.S.y - py) / lim
        if (ry < 1 && a < 1) ax += dx * (r.rBody - 1) * (1 - smooth(ry)) * (if (a > 0) cosFall(a) else 1.0)
      }
      if (r.rWaist != 1.0) {
        val dx = px - r.Wc.x
        val ry = reach(dx, r.Wc.x, d * 0.60, r.W); val a = abs(py - r.Wc.y) / (d * 0.40)
        if (ry < 1 && a < 1) ax += dx * (r.rWaist - 1) * (1 - smooth(ry)) * cosFall(a)
      }
      if (r.armK != 0.0) {
        if (r.armsSeen[0]) limb2(px, py, ARMA, d * 0.16, r.armK)
        if (r.armsSeen[1]) limb2(px, py, ARMB, d * 0.16, r.armK)
      }
      if (r.legK != 0.0) {
        if (r.legsSeen[0]) limb2(px, py, LEGA, d * 0.22, r.legK)
        if (r.legsSeen[1]) limb2(px, py, LEGB, d * 0.22, r.legK)
      }
      // 어깨 높이: 어깨점 주변 수직 변위.
      if (r.shLift != 0.0)
        for (sh in r.shoulders) {
          val ddx = px - sh.x; val ddy = py - sh.y
          // Points outside the 0.35 spine length radius are skipped before the square root.
          if (ddx * ddx + ddy * ddy >= d * 0.35 * (d * 0.35)) continue
          val z0 = Math.signum(sh.x - r.S.x).let { if (it == 0.0) 1.0 else it }
          val dq = hypot(ddx, ddy) / (d * 0.35)
          if (dq < 1) ay += r.shLift * cosFall(dq) * smooth(z0 * (px - sh.x) / (d * 0.4) + 0.5)
        }
      if (r.rShoulders != 1.0) {
        val dx = px - r.S.x
        val ry = reach(dx, r.S.x, d * 1.30, r.W)
        val a = (py - r.S.y) / (if (py < r.S.y) d * 0.30 else d * 0.45)
        if (ry < 1 && abs(a) < 1) ax += dx * (r.rShoulders - 1) * (1 - smooth(ry)) * cosFall(abs(a))
      }
      if (r.chestK != 0.0)
        for (cp in r.chest) {
          val ddx = px - cp.x; val ddy = py - cp.y
          val rTP = max(1.0, minOf(d * 0.22, cp.x, r.W - cp.x, cp.y, r.H - cp.y))
          // The squared test uses the same edge-capped radius as the falloff below.
          if (ddx * ddx + ddy * ddy >= rTP * rTP) continue
          val n = hypot(ddx, ddy) / rTP
          if (n < 1) {
            val fall = cosFall(n)
            ax -= ddx * r.chestK * fall; ay -= ddy * r.chestK * fall
          }
        }
      if (r.rHips != 1.0) {
        val dx = px - r.Hp.x
        val ry = reach(dx, r.Hp.x, d * 1.0, r.W)
        val a = abs(py - (r.Hp.y + d * 0.05)) / (d * 0.35)
        if (ry < 1 && a < 1) ax += dx * (r.rHips - 1) * (1 - smooth(ry)) * cosFall(a)
      }
      if (r.legS != 1.0) {
        val zs = 1 - 1 / r.legS; val span = r.y2 - r.y1
        if (py > r.y2) ay += r.y2 - span * zs / 2 + (py - r.y2) / r.legS - py
        else if (py > r.y1) ay -= ((py - r.y1).pow(2.0) / (span * 2.0)) * zs
      }
      // Clamping and the proportional step repeat Body.sample exactly.
      var ox = (px + ax).coerceIn(0.0, r.W)
      var oy = (py + ay).coerceIn(0.0, r.H)
      if (r.key != 0.0) {
        val kv = 1 / (1 - abs(r.key)); val tb = if (r.key > 0) oy / r.H else 1 - oy / r.H
        val sy = 1 + (kv - 1) * tb.coerceIn(0.0, 1.0)
        ox = (ox - r.W / 2) / sy + r.W / 2
        val ny = tb / (1 + (kv - 1) * tb * 0.5)
        oy = if (r.key > 0) ny * r.H else (1 - ny) * r.H
      }
      o[0] = ox; o[1] = oy
    }
  }
}
