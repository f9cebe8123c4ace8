package com.rentaro.core.room

import com.rentaro.core.model.RoomCamera
import com.rentaro.core.model.RoomSurface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Turns a room's stored surface, solve and follow into camera data. A solve
 * body is bound to one room by its key; one that does not echo the key is
 * rejected before its lens is read.
 */
object RoomInput {
    private val json = Json { ignoreUnknownKeys = true }

    class SolveSummary(
        val trusted: Boolean,       // at least one shot
        val complete: Boolean,      // at least one shot, and no failures
        val frames: Int,
        val seconds: Double,
    )

    /** Which data the camera for [key] comes from: surface, solve, follow or none. */
    fun source(room: RoomCamera, key: String): String {
        /**
         * Off overrides every stored source.
         */
        if (room.off) return "none"
        room.surface?.let {
            if (it.key == key && it.samples.isNotEmpty()) return "surface"
        }
        if (solveOf(room, key) != null) return "solve"
        room.follow?.let {
            if (it.key == key && it.state == "found" && it.rows.isNotEmpty()) return "follow"
        }
        return "none"
    }

    /**
     * Camera data for [pictureW]x[pictureH] source video shown in an
     * [outW]x[outH] output. The picture is scaled to cover the output and sits
     * centred; stored positions are mapped into output-normalised coordinates.
     * Tried in order: surface area, solve, follow moves; null when none applies.
     */
    fun cameraFor(
        room: RoomCamera, key: String,
        pictureW: Int, pictureH: Int, outW: Int, outH: Int,
    ): Map<String, Any>? {
        // Zero or negative sizes would make the ratios below divide by zero or flip sign.
        if (room.off || pictureW <= 0 || pictureH <= 0 || outW <= 0 || outH <= 0) return null
        // Cover scale: the larger ratio, so the picture fills the output and overflows on one
        // axis. E.g. 1920x1080 into 1080x1920 gives k = max(0.5625, 1.7778) = 1.7778, a scaled
        // width of 3413.3 and padX = (1080 - 3413.3) / 2 = -1166.7; a negative pad means that side
        // is cropped.
        val k = maxOf(outW.toDouble() / pictureW, outH.toDouble() / pictureH)
        val padX = (outW - pictureW * k) / 2.0
        val padY = (outH - pictureH * k) / 2.0

        room.surface?.takeIf { it.key == key && it.samples.isNotEmpty() }?.let { s ->
            val area = s.samples
                .filter { it.size == 9 }
                .map { sample ->
                    mapOf(
                        "t" to sample[0],
                        "corners" to (0 until 4).map { c ->
                            val vx = (sample[1 + c * 2] * (pictureW * k) + padX) / outW
                            // Each 9-value sample is t followed by four x,y corners normalised to
                            // the picture. Each corner is scaled, shifted by the pad, then
                            // normalised to the output.
                            val vy = (sample[2 + c * 2] * (pictureH * k) + padY) / outH
                            listOf(vx, vy)
                        },
                    )
                }
            // If no sample has exactly 9 values, the solve and then the follow are tried.
            if (area.isNotEmpty()) return mapOf("area" to area, "use" to "area")
        }

        solveOf(room, key)?.let { solve ->
            solveMap(solve, pictureRect = mapOf(
                "x" to padX / outW, "y" to padY / outH,
                "w" to (pictureW * k) / outW, "h" to (pictureH * k) / outH,
            ))?.let { return mapOf("solve" to it, "use" to "solve") }
        }

        room.follow?.takeIf { it.key == key && it.state == "found" && it.rows.isNotEmpty() && it.fps > 0 }?.let { f ->
            val centreX = outW / 2.0
            val centreY = outH / 2.0
            val rows = f.rows.map { row ->
                val pure = Sim.of(row[0], row[1], 0.0, 0.0)
                val rel = pure.map(centreX - padX, centreY - padY)
                // The follow offset is scaled by the picture's width, then the output centre is
                // taken back out.
                val px = rel[0] - (centreX - padX) + row[2] * (pictureW * k)
                // Both offsets are scaled by the picture's width.
                val py = rel[1] - (centreY - padY) + row[3] * (pictureW * k)
                // The first two values are output-normalised; row[0] and row[1] pass through
                // unchanged.
                listOf(px / outW, py / outH, row[0], row[1])
            }
            return mapOf("fps" to f.fps, "start" to f.start, "rows" to rows, "use" to "moves")
        }

        return null
    }

    // ------ solve intake ------

    /**
     * The shot with the most poses in a solve body addressed to [key], or null
     * when the body does not parse, echoes another key, has no shots, or that
     * shot has fewer than two poses.
     */
    private fun solveOf(room: RoomCamera, key: String): JsonObject? {
        val body = room.solve ?: return null
        // Malformed JSON or a non-object root throws, and either gives null.
        try {
            val root = json.parseToJsonElement(body).jsonObject
            val echoed = (root["key"] as? JsonPrimitive)?.content
            // A missing key gives null here, which never equals [key], so a body without an echo
            // is rejected too.
            if (echoed != key) return null
            val shots = root["scene"]?.jsonObject?.get("shots") as? JsonArray ?: return null
            val shot = shots
                .mapNotNull { it as? JsonObject }
                .maxByOrNull { (it["poses"] as? JsonArray)?.size ?: 0 }
                ?: return null
            val poses = shot["poses"] as? JsonArray ?: return null
            // This counts raw entries; callers check again after dropping malformed poses.
            if (poses.size < 2) return null
            return shot
        } catch (e: Exception) {
        }
        return null
    }

    /** Shot, frame and duration counts of the solve for [key], or null when
     *  there is none or it has no scene. */
    fun solveSummary(room: RoomCamera, key: String): SolveSummary? {
        val body = room.solve ?: return null
        try {
            val root = json.parseToJsonElement(body).jsonObject
            if ((root["key"] as? JsonPrimitive)?.content != key) return null
            val scene = root["scene"]?.jsonObject ?: return null
            val shots = (scene["shots"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            // An absent failures array counts as zero, so the solve is complete whenever it has a
            // shot.
            val gaps = (scene["failures"] as? JsonArray)?.size ?: 0
            val frames = shots.sumOf { (it["poses"] as? JsonArray)?.size ?: 0 }
            // A shot missing start or end contributes that bound as 0.
            val seconds = shots.sumOf { (num(it["end"]) ?: 0.0) - (num(it["start"]) ?: 0.0) }
            // Seconds are rounded to one decimal: 12.34 becomes 12.3.
            return SolveSummary(
                trusted = shots.isNotEmpty(),
                complete = shots.isNotEmpty() && gaps == 0,
                frames = frames,
                seconds = Math.round(seconds * 10) / 10.0,
            )
        } catch (e: Exception) {
        }
        return null
    }

    private fun num(e: Any?): Double? = (e as? JsonPrimitive)?.doubleOrNull
    private fun nums(e: Any?): List<Double>? =
        (e as? JsonArray)?.mapNotNull { num(it) }

    /**
     * Carries [corners] at time [t] through the solve's recovered camera
     * ([SolveCarry]). Null when no solve covers [key], its lens is incomplete,
     * or fewer than two poses parse.
     */
    fun carryBySolve(
        room: RoomCamera, key: String, t: Double, corners: List<Double>,
    ): RoomSurface? {
        val shot = solveOf(room, key) ?: return null
        val k = shot["intrinsics"] as? JsonObject ?: return null
        val lens = SolveCarry.Lens(
            fx = num(k["fx"]) ?: return null,
            fy = num(k["fy"]) ?: return null,
            cx = num(k["cx"]) ?: return null,
            cy = num(k["cy"]) ?: return null,
        )
        val poses = ((shot["poses"] as? JsonArray)
            ?.mapNotNull {
                val p = it as? JsonObject ?: return@mapNotNull null
                val pt = num(p["time"]) ?: return@mapNotNull null
                val center = nums(p["center"])?.takeIf { c -> c.size == 3 } ?: return@mapNotNull null
                val rot = nums(p["rotation"])?.takeIf { r -> r.size == 4 } ?: return@mapNotNull null
                SolveCarry.Pose(pt, center.toDoubleArray(), SolveCarry.rotation(rot))
            } ?: emptyList())
            .sortedBy { it.t }
        val cloud = (shot["points"] as? JsonArray)?.mapNotNull { nums(it)?.takeIf { v -> v.size == 3 }?.toDoubleArray() } ?: emptyList()
        // Checked after malformed poses are dropped.
        if (poses.size < 2) return null
        val input = SolveCarry.Shot(lens, poses, cloud)
        return SolveCarry.carry(key, t, corners, input)
    }

    /**
     * Whether an auto solve should be asked for [key]: the room is in use and
     * on, there is a span, the follow for [key] moves or was found, no auto
     * solve was already asked for this key, and no solve for it exists yet.
     */
    fun autoSolveDue(room: RoomCamera, key: String, inUse: Boolean, spanS: Int): Boolean {
        if (!inUse || room.off || spanS <= 0) return false
        val follow = room.follow ?: return false
        if (follow.key != key) return false
        if (!follow.moves && follow.state != "found") return false
        // autoSolve holds the key already asked for, so each key is asked at most once.
        if (room.autoSolve == key) return false
        // Any parseable solve for the key with a scene blocks a new request, even one with no
        // shots.
        if (solveSummary(room, key) != null) return false
        return true
    }

    /**
     * The solve data in the `cameraFor` output shape, or null when the shot's
     * lens is incomplete or fewer than two poses parse. `pictureRect` is the
     * picture's place in the output, normalised to the output.
     */
    private fun solveMap(shot: JsonObject, pictureRect: Map<String, Double>): Map<String, Any>? {
        val k = shot["intrinsics"] as? JsonObject ?: return null
        val intrinsics = mapOf(
            "fx" to num(k["fx"]), "fy" to num(k["fy"]),
            "cx" to num(k["cx"]), "cy" to num(k["cy"]),
        )
        // All four lens values are required; one missing drops the whole solve.
        if (intrinsics.values.any { it == null }) return null

        // Unlike carryBySolve, poses keep their stored order.
        val poses = (shot["poses"] as? JsonArray)?.mapNotNull {
            val p = it as? JsonObject ?: return@mapNotNull null
            val time = num(p["time"]) ?: return@mapNotNull null
            val centre = nums(p["center"])?.takeIf { c -> c.size == 3 } ?: return@mapNotNull null
            val rot = nums(p["rotation"])?.takeIf { r -> r.size == 4 } ?: return@mapNotNull null
            mapOf("t" to time, "centre" to centre, "rot" to rot)
        } ?: emptyList()
        if (poses.size < 2) return null

        val points = (shot["points"] as? JsonArray)
            ?.mapNotNull { nums(it)?.takeIf { v -> v.size == 3 } } ?: emptyList()

        // surfaces, the selected one first.
        val selected = (shot["selectedSurface"] as? JsonPrimitive)?.content
        val surfaces = (shot["surfaces"] as? JsonArray)?.mapNotNull {
            val s = it as? JsonObject ?: return@mapNotNull null
            val corners = (s["corners"] as? JsonArray)
                ?.mapNotNull { c -> nums(c)?.takeIf { v -> v.size == 3 } }
                ?.takeIf { it.size == 4 } ?: return@mapNotNull null
            var kind = (s["kind"] as? JsonPrimitive)?.content
            // "world-anchor" surfaces are reported as "card".
            if (kind == "world-anchor") kind = "card"
            mapOf("corners" to corners, "kind" to kind, "id" to ((s["id"] as? JsonPrimitive)?.content))
        }?.sortedBy { if (it["id"] == selected) 0 else 1 } ?: emptyList()

        return mapOf("lens" to intrinsics, "poses" to poses, "points" to points, "surfaces" to surfaces, "picture" to pictureRect)
    }
}
