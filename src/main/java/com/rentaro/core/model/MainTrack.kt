package com.rentaro.core.model

import kotlin.math.max
import kotlin.math.roundToLong

/**
 * MAIN 스토리보드 트랙 편집 — 순수 함수, I/O·플랫폼 의존 없음.
 */
object MainTrack {
    const val CLIPS_MAX = 400
    const val MIN_CLIP_MS = 100L
    const val SPEED_MIN = 0.1f
    const val SPEED_MAX = 10.0f
    const val GAIN_MAX = 4.0f
    /** 이미지 기본 표시 길이. freeze 기본값도 동일. */
    const val PHOTO_MS_PHONE = 3000L
    const val FREEZE_MS = PHOTO_MS_PHONE
    /** 사진 표시 클립 무한확장 방지(1시간). */
    const val STILL_MAX_MS = 3_600_000L
    const val FADE_MAX_MS = 10_000L

    private var seq = 0

    /** 최대 26자 클립 id(시각과 난수의 36진수 표기). */
    fun newClipId(): String {
        // 순환 카운터 — 동일 ms 내 다중 생성에서 id 충돌 완화.
        seq = (seq + 1) % (36 * 36)
        val time = System.currentTimeMillis().toString(36)
        // seq is added to the random part so that ids created in the same millisecond differ.
        val rnd = ((Math.random() * 2_000_000_000).toLong() + seq).toString(36)
        return "c_$time$rnd".take(26)
    }

    fun clipSpeed(c: MainClip): Float =
        if (c.speed.isFinite()) c.speed.coerceIn(SPEED_MIN, SPEED_MAX) else 1.0f

    fun clipGain(c: MainClip): Float =
        if (c.gain.isFinite()) c.gain.coerceIn(0f, GAIN_MAX) else 1.0f

    /**
     * This clip always has the fixed id "c_main".
     */
    fun fullClip(durationMs: Long) = MainClip(id = "c_main", inMs = 0, outMs = maxOf(0, durationMs))

    /** 비었으면 전체 길이 클립 1개. */
    fun clipsOrFull(clips: List<MainClip>?, durationMs: Long): List<MainClip> =
        if (clips.isNullOrEmpty()) listOf(fullClip(durationMs)) else clips

    /** 원본 그대로(편집 없음)인지 판정. */
    fun isIdentity(clips: List<MainClip>?, durationMs: Long): Boolean {
        if (clips.isNullOrEmpty()) return true
        if (clips.size != 1) return false
        val c = clips[0]
        // A 1 ms tolerance on in/out still counts as the full range.
        return c.mediaId == null && c.freezeAt == null && (c.tx?.isIdentity ?: true) &&
            c.kf.isNullOrEmpty() && c.look == null && c.ai == null && c.mask == null &&
            c.anim == null && c.curve == null &&
            c.inMs <= 1 && c.outMs >= durationMs - 1 &&
            clipSpeed(c) == 1f && clipGain(c) == 1f && c.inFadeMs == 0L && c.outFadeMs == 0L &&
            c.sound == null
    }

    /** 클립이 사진(정지)인가 — freezeAt 이거나 원본 소스가 IMAGE. */
    fun isStill(c: MainClip, media: MediaLookup?): Boolean =
        if (c.freezeAt != null) true else (c.mediaId != null && media?.find(c.mediaId)?.kind == MediaKind.IMAGE)

    /** 클립 소스의 끝(ms). 사진이나 길이를 모르는 미디어는 STILL_MAX_MS. */
    fun clipSourceEnd(c: MainClip, durationMs: Long, media: MediaLookup?): Long {
        if (isStill(c, media)) return STILL_MAX_MS
        // A clip without mediaId plays the main source.
        val mediaId = c.mediaId ?: return durationMs
        // Media with unknown or non-positive duration is treated like a still.
        return media?.find(mediaId)?.durationMs?.takeIf { d -> d > 0 } ?: STILL_MAX_MS
    }

    /** clip 배열 → EditSeg 구간배열. clip 구간은 [0,sourceEnd(c)] 로 클램프. */
    fun buildSegments(clips: List<MainClip>, durationMs: Long, media: MediaLookup?): List<EditSeg> {
        val out = ArrayList<EditSeg>()
        var cursor = 0.0
        clips.forEachIndexed { i, c ->
            val still = isStill(c, media)
            val end = clipSourceEnd(c, durationMs, media).toDouble()
            val inMs = c.inMs.coerceIn(0, end.toLong()).toDouble()
            val outMs = c.outMs.coerceIn(0, end.toLong()).toDouble()
            // A clip whose clamped range is empty adds no segment, but later segments keep the
            // clip's list index i, so segs[k].clip still indexes the original clips list.
            if (outMs <= inMs) return@forEachIndexed
            // Stills ignore speed and play at 1.0.
            val baseSpeed = if (still) 1.0 else clipSpeed(c).toDouble()
            val gain = if (c.freezeAt != null) 0.0 else clipGain(c).toDouble() // 정지 프레임은 무음
            val start = out.size
            val clipStart = cursor
            val parts = if (c.curve != null && !still)
                SpeedCurves.curveSplit(inMs, outMs, inMs, outMs, c.curve.pts)
            else listOf(Triple(inMs, outMs, 1.0))
            for ((srcA, srcB, spdMul) in parts) {
                // The curve multiplier can push a part past the range. For example, base 8 × 2 =
                // 16 is clamped to 10.
                val spd = (baseSpeed * spdMul).coerceIn(SPEED_MIN.toDouble(), SPEED_MAX.toDouble())
                // Output length is source length divided by speed. For example, 2000 ms of source
                // at 2.0 takes 1000 ms of output.
                out.add(EditSeg(c.id, c.mediaId, still, c.freezeAt, i, srcA, srcB, cursor,
                    cursor + (srcB - srcA) / spd, spd, gain, clipStart, 0.0,
                    c.inFadeMs.coerceIn(0L, FADE_MAX_MS), c.outFadeMs.coerceIn(0L, FADE_MAX_MS)))
                cursor += (srcB - srcA) / spd
            }
            // Every part of one clip shares clipOutA and clipOutB, so the fades in gainAt span the
            // whole clip rather than one curve part.
            for (k in start until out.size) out[k].clipOutB = cursor // 멀티파트는 클립 끝까지 확장
        }
        return out
    }

    fun outDuration(segs: List<EditSeg>): Double = segs.lastOrNull()?.outB ?: 0.0
    fun segIndexAt(segs: List<EditSeg>, outMs: Double): Int {
        // Returns -1 only for empty segs. Times at or before 0 map to the first segment.
        if (segs.isEmpty() || outMs <= 0) return if (segs.isEmpty()) -1 else 0
        if (outMs >= segs.last().outB) return segs.size - 1
        var lo = 0; var hi = segs.size - 1
        // The upper midpoint (lo+hi+1)/2 keeps the loop from stalling when hi = lo+1. It finds the
        // last segment with outA <= outMs, which needs segs in outA order as buildSegments emits
        // them.
        while (lo < hi) { val m = (lo + hi + 1) ushr 1; if (segs[m].outA <= outMs) lo = m else hi = m - 1 }
        return lo
    }

    /** 출력 시간 → 소스 시간. 세그먼트가 없으면 그대로. */
    fun outToSrc(segs: List<EditSeg>, outMs: Double): Double {
        val s = segs.getOrNull(segIndexAt(segs, outMs)) ?: return outMs
        // The clamp keeps times past a segment's end at srcB.
        return (s.srcA + (outMs - s.outA) * s.speed).coerceIn(s.srcA, s.srcB)
    }

    /**
     * 소스 구간 [a,b] → 출력 구간 목록(primary 세그먼트만). 0.5ms 미만 간격은 병합.
     * 같은 소스가 여러 번 배치되면 각 배치가 모두 나온다.
     */
    fun srcSpanToOut(segs: List<EditSeg>, a: Double, b: Double): List<Pair<Double, Double>> {
        val ivs = ArrayList<Pair<Double, Double>>()
        for (s in segs) {
            if (!s.isPrimary) continue
            val lo = maxOf(a, s.srcA); val hi = minOf(b, s.srcB)
            if (hi <= lo) continue
            ivs.add(s.outA + (lo - s.srcA) / s.speed to s.outA + (hi - s.srcA) / s.speed)
        }
        ivs.sortBy { it.first }
        val merged = ArrayList<Pair<Double, Double>>()
        for (iv in ivs) {
            val last = merged.lastOrNull()
            // Intervals less than 0.5 ms apart are merged. For example, (0,100) and (100.3,200)
            // become (0,200).
            if (last != null && iv.first - last.second < 0.5) merged[merged.size - 1] = last.first to maxOf(last.second, iv.second)
            else merged.add(iv)
        }
        return merged
    }

    /**
     * 소스 시간 → 출력 시간(primary 세그먼트 기준). 덮는 구간이 없으면 null.
     * 여러 곳에 배치된 경우 [nearOut](있으면)에 가장 가까운 배치, 없으면 첫 배치.
     */
    fun srcToOut(segs: List<EditSeg>, srcMs: Double, nearOut: Double? = null): Double? {
        var best: Double? = null
        for (s in segs) {
            // The range is half-open, so srcMs equal to srcB belongs to the next segment or to
            // none.
            if (!s.isPrimary || srcMs < s.srcA || srcMs >= s.srcB) continue
            val o = s.outA + (srcMs - s.srcA) / s.speed
            // Without nearOut, the first match in segment order wins.
            if (nearOut == null) return o
            if (best == null || Math.abs(o - nearOut) < Math.abs(best - nearOut)) best = o
        }
        return best
    }

    /** 소스 시간 → 출력 시간. 덮는 구간이 없으면 그 뒤 첫 primary 세그먼트의 시작. */
    fun srcToOutJoin(segs: List<EditSeg>, srcMs: Double): Double? {
        srcToOut(segs, srcMs)?.let { return it }
        // srcMs 이후 가장 먼저 시작하는 구간
        val next = segs.filter { it.isPrimary && it.srcA >= srcMs }.minByOrNull { it.srcA }
        return next?.outA
    }

    /** 출력 시간 위치의 클립, 그 인덱스, 소스 시간. */
    data class At(val clip: MainClip, val index: Int, val srcMs: Double)
    fun clipAtOut(clips: List<MainClip>, segs: List<EditSeg>, outMs: Double): At? {
        val i = segIndexAt(segs, outMs); if (i < 0) return null
        val s = segs[i]
        /**
         * clips must be the same list segs were built from, since s.clip indexes it.
         */
        return At(clips[s.clip], s.clip, outToSrc(segs, outMs))
    }

    data class Span(val outA: Double, val outB: Double, val index: Int)
    fun clipSpans(clips: List<MainClip>, segs: List<EditSeg>): Map<String, Span> {
        val byClip = LinkedHashMap<String, Span>(); var k = 0; var cursor = 0.0
        for ((i, c) in clips.withIndex()) {
            // This walk relies on segs being ordered by clip index. A clip with no segments gets a
            // zero-width span at the previous clip's end.
            while (k < segs.size && segs[k].clip < i) k++
            if (k < segs.size && segs[k].clip == i) { byClip[c.id] = Span(segs[k].clipOutA, segs[k].clipOutB, i); cursor = segs[k].clipOutB }
            else byClip[c.id] = Span(cursor, cursor, i)
        }
        return byClip
    }

    /** 구간 seg.gain 에 in/out 페이드 곱. */
    fun gainAt(s: EditSeg, outMs: Double): Double {
        var g = s.gain
        // The fade ramps linearly from the clip start. For example, with inFade 500 and 250 ms
        // into the clip, the factor is 0.5.
        if (s.inFadeMs > 0) g *= ((outMs - s.clipOutA) / s.inFadeMs).coerceIn(0.0, 1.0)
        if (s.outFadeMs > 0) g *= ((s.clipOutB - outMs) / s.outFadeMs).coerceIn(0.0, 1.0)
        return g
    }

    /** 키프레임 gain(clip.kf) 과 페이드를 반영한 최종 gain. */
    fun segGainAt(s: EditSeg, clip: MainClip?, outMs: Double): Double {
        val kf = clip?.kf?.get("gain")
        val base = if (!kf.isNullOrEmpty())
            // The keyframe value replaces s.gain, and gainAt(s)/s.gain keeps only the fade factor.
            // With s.gain 0 (a freeze) gainAt is already 0, so dividing by 1 keeps the result 0
            // and freeze frames stay silent.
            Kf.at(kf, (outMs - s.clipOutA).toLong(), s.gain.toFloat()) *
                (gainAt(s, outMs) / if (s.gain == 0.0) 1.0 else s.gain)
        else gainAt(s, outMs)
        return base
    }

    // ---------------- edits ----------------

    /** 분할 조각용 애니메이션: 앞조각은 in, 뒷조각은 out 만 유지. 남는 게 없으면 null. */
    private fun animPiece(a: ItemAnimations, keepIn: Boolean, keepOut: Boolean): ItemAnimations? {
        val x = a.copy(inA = if (keepIn) a.inA else null, outA = if (keepOut) a.outA else null)
        return if (x.inA == null && x.outA == null && x.loop == null && x.combo == null) null else x
    }

    /** 클립 분할(src 기준). [srcMs]에서 두 조각. 양쪽 ≥100ms 보장. */
    fun splitClip(clips: List<MainClip>, id: String, srcMs: Double): Pair<List<MainClip>, String?> {
        val i = clips.indexOfFirst { it.id == id }; if (i < 0) return clips to null
        val c = clips[i]; val s = srcMs.roundToLong()
        // Both pieces must keep at least 100 ms of source. For example, with in 0 and out 1000, a
        // split at 50 or 950 is rejected.
        if (s - c.inMs < MIN_CLIP_MS || c.outMs - s < MIN_CLIP_MS) return clips to null
        // Keyframes are split at the output offset. For example, 1000 ms of source at speed 2
        // gives dt = 500.
        val dt = ((s - c.inMs) / clipSpeed(c)).toLong() // 구간 오프셋(출력 ms)
        val anim = c.anim
        // The joint becomes a plain cut, so the front piece drops its out fade, and
        // the back piece drops its in fade and cutJoin.
        var first = c.copy(outMs = s, outFadeMs = 0L, anim = anim?.let { animPiece(it, true, false) })
        var second = c.copy(id = newClipId(), inMs = s, inFadeMs = 0L, cutJoin = null,
            anim = anim?.let { animPiece(it, false, true) })
        // kf: dt 기준으로 앞/뒤 조각에 나눔
        c.kf?.let { kf ->
            first = first.copy(kf = Kf.until(kf, dt))
            second = second.copy(kf = Kf.from(kf, dt))
        }
        // 뒤 클립이 원 클립에 cutJoin 으로 물려 있으면 second.id 로 재지정
        val b = clips.subList(i + 1, clips.size).map { if (it.cutJoin == c.id) it.copy(cutJoin = second.id) else it }
        return (clips.subList(0, i) + first + second + b) to second.id
    }

    /** 출력 시간 기준 분할 — t 의 src 로 치환, 타이밍은 splitClip 동일 변환. */
    fun splitAtOut(clips: List<MainClip>, segs: List<EditSeg>, outMs: Double): Pair<List<MainClip>, String?> {
        val at = clipAtOut(clips, segs, outMs) ?: return clips to null
        return splitClip(clips, at.clip.id, at.srcMs)
    }

    /**
     * Keeps at least one clip. With one clip the list is returned unchanged whatever the id.
     */
    fun removeClip(clips: List<MainClip>, id: String): List<MainClip> =
        if (clips.size <= 1) clips else clips.filter { it.id != id } // 최소 1개 유지

    /** 트림. in 쪽 트림은 자기 cutJoin 해제, out 쪽 트림은 이 클립에 물린 다음 클립의 cutJoin 해제. */
    fun trimClip(clips: List<MainClip>, id: String, inEdge: Boolean, srcMs: Double, durationMs: Long, media: MediaLookup?): List<MainClip> {
        val x = clips.map {
            if (it.id != id) return@map it
            val t = srcMs.roundToLong()
            // The in edge stays within [0, out-100] and the out edge within [in+100, source end].
            if (inEdge) it.copy(inMs = t.coerceIn(0, it.outMs - MIN_CLIP_MS), cutJoin = null)
            else it.copy(outMs = t.coerceIn(it.inMs + MIN_CLIP_MS, clipSourceEnd(it, durationMs, media)))
        }
        if (inEdge) return x
        // Only the immediately following clip loses its cutJoin.
        return x.mapIndexed { i, it -> if (i > 0 && x[i - 1].id == id && it.cutJoin == id) it.copy(cutJoin = null) else it }
    }

    fun mediaClip(m: MediaAsset, photoMs: Long = PHOTO_MS_PHONE): MainClip = MainClip(
        id = newClipId(), mediaId = m.id, inMs = 0,
        outMs = if (m.kind == MediaKind.IMAGE) photoMs
        else max(MIN_CLIP_MS, m.durationMs.toLong()),
    )

    /** [at] 위치에 클립 삽입(최대 CLIPS_MAX 개). */
    fun insertClips(clips: List<MainClip>, at: Int, add: List<MainClip>): List<MainClip> {
        val pos = at.coerceIn(0, clips.size)
        // Overflow beyond CLIPS_MAX is cut from the tail, which may drop existing clips after pos.
        return (clips.subList(0, pos) + add + clips.subList(pos, clips.size)).take(CLIPS_MAX)
    }

    /** t(출력)에 가장 가까운 "클립 사이 빈자리" 인덱스. */
    fun insertIndexAt(clips: List<MainClip>, segs: List<EditSeg>, outMs: Double): Int {
        val spans = clipSpans(clips, segs)
        var best = clips.size; var bestD = Double.MAX_VALUE
        // Gap 0 sits at time 0, and gap i+1 sits at clip i's end. Ties keep the earlier index
        // because the comparison is strict.
        val gaps = mutableListOf<Pair<Int, Double>>(0 to 0.0)
        for ((i, c) in clips.withIndex()) spans[c.id]?.let { gaps.add(i + 1 to it.outB) }
        for ((idx, g) in gaps) { val d = Math.abs(g - outMs); if (d < bestD) { bestD = d; best = idx } }
        return best
    }

    /** t 의 프레임을 [holdMs] 길이의 정지 클립으로 삽입. */
    fun freezeAtOut(clips: List<MainClip>, segs: List<EditSeg>, outMs: Double, holdMs: Long, media: MediaLookup?): Pair<List<MainClip>, String?> {
        val at = clipAtOut(clips, segs, outMs) ?: return clips to null
        if (isStill(at.clip, media)) return clips to null // 이미 정지 클립
        val fr = MainClip(
            id = newClipId(), mediaId = at.clip.mediaId, freezeAt = at.srcMs.roundToLong(), inMs = 0, outMs = holdMs,
            tx = at.clip.tx, // kf 는 복사하지 않음
        )
        val split = splitClip(clips, at.clip.id, at.srcMs)
        val shells = split.first; val second = split.second
        if (second != null) {
            // The freeze goes at the back piece's index, between the two halves.
            val idx = shells.indexOfFirst { it.id == second }
            return (insertClips(shells, idx, listOf(fr)) to fr.id)
        }
        // 분할 불가(가장자리 100ms 미만) — 가까운 쪽 경계에 삽입
        val i = clips.indexOfFirst { it.id == at.clip.id }
        // Past the clip's source midpoint, the freeze goes after the clip, otherwise before it.
        val pos = if (at.srcMs - at.clip.inMs > (at.clip.outMs - at.clip.inMs) / 2.0) i + 1 else i
        return (insertClips(clips, pos, listOf(fr)) to fr.id)
    }

    /** 순서 이동. [toIndex]=목적 위치(이동 완료 후 배열 기준, 이동 클립 제거 후 클램프). */
    fun moveClip(clips: List<MainClip>, id: String, toIndex: Int): List<MainClip> {
        val from = clips.indexOfFirst { it.id == id }; if (from < 0) return clips
        val rest = clips.filter { it.id != id }
        // The index is clamped against the list without the moved clip.
        val to = toIndex.coerceIn(0, rest.size)
        return rest.subList(0, to) + clips[from] + rest.subList(to, rest.size)
    }

    fun duplicateClip(clips: List<MainClip>, id: String): Pair<List<MainClip>, String?> {
        val i = clips.indexOfFirst { it.id == id }; if (i < 0 || clips.size >= CLIPS_MAX) return clips to null
        // The copy drops cutJoin so that it is not joined to the original's predecessor.
        val d = clips[i].copy(id = newClipId(), cutJoin = null)
        return (clips.subList(0, i + 1) + d + clips.subList(i + 1, clips.size)) to d.id
    }

    /** 저장 전 정규화 — speed/gain 0.01 양자화, 페이드 범위 클램프, 항등 tx·빈 kf 는 null. */
    fun normalize(c: MainClip): MainClip {
        // Rounds to 0.01. For example, 1.234 becomes 1.23.
        val s = Math.round(clipSpeed(c) * 100) / 100f
        val g = Math.round(clipGain(c) * 100) / 100f
        fun fade(f: Long) = f.coerceIn(0L, FADE_MAX_MS)
        return c.copy(tx = c.tx?.takeUnless { it.isIdentity },
            kf = c.kf?.filterValues { it.isNotEmpty() }?.ifEmpty { null },
            speed = if (s == 1f) 1f else s, gain = g, inFadeMs = fade(c.inFadeMs), outFadeMs = fade(c.outFadeMs))
    }

    /** 단일 클립 patch — 결과는 normalize 를 거친다. */
    fun patch(clips: List<MainClip>, id: String, f: (MainClip) -> MainClip): List<MainClip> =
        clips.map { if (it.id == id) normalize(f(it)) else it }

    /** 클립이 덮지 않는 원본 구간 [0,durationMs] 의 빈 구간 목록. */
    fun unplayedSpans(clips: List<MainClip>, durationMs: Long): List<Pair<Long, Long>> {
        val covered = clips.filter { it.mediaId == null && it.freezeAt == null }
            .map { it.inMs to it.outMs }.sortedBy { it.first }
        val gaps = ArrayList<Pair<Long, Long>>(); var cursor = 0L
        // Taking the max of cursor merges overlapping ranges. For example, (0,500) and (300,400)
        // leave the cursor at 500.
        for ((a, b) in covered) { if (a > cursor) gaps.add(cursor to a); cursor = max(cursor, b) }
        if (durationMs > cursor) gaps.add(cursor to durationMs)
        return gaps
    }
}
