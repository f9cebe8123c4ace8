package com.rentaro.app.aiedits

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import com.rentaro.app.RentaroApp
import com.rentaro.app.data.Net
import com.rentaro.core.model.AiEdit
import com.rentaro.core.model.Project
import com.rentaro.render.aiedits.EditsEngine
import com.rentaro.render.audio.ScoreRead
import com.rentaro.render.captions.engine.KesarPlans
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server calls behind the AI-edits sheet: the reading, stock candidates, the footage reading,
 * beats, director revisions and Kesar plans. Every suspend call runs on Dispatchers.IO.
 */
object AiEditServer {

    private const val TAG = "StudioEdits"

    class Step(val text: String)

    // Plain-language reasons shown when the director cannot act.
    const val ASK_FAILED = "The director could not make that change. Your edit is unchanged; try again in a moment."
    private const val ASK_TOO_MANY = "You have asked for a lot of changes in a row. Wait a few minutes, then ask again."
    private const val ASK_OFF = "Asking the director is not available right now. Your edit and its notes are unchanged."
    private const val ASK_UNREACHED = "Could not reach the director. Your edit is unchanged; check your connection and try again."
    private const val SESSION_EXPIRED = "Your session expired. Refresh the page, sign in again, then try again."

    /** Whether the director is open to this account. Null until the endpoint first answered. */
    @Volatile var directorHere: Boolean? = null
    /** The last Kesar sig sent to the server this session, so the same ask is not sent twice. */
    @Volatile private var kesarAsked: String? = null

    private suspend fun token(context: Context): String? =
        runCatching { (context.applicationContext as RentaroApp).graph.auth.accessToken() }.getOrNull()

    private fun post(path: String, body: JSONObject, tok: String, timeoutS: Long = 300): Pair<Int, JSONObject?> {
        // newBuilder shares the client's pool and only overrides the read timeout, which is 300 s
        // unless the caller passes one.
        val http = Net.http.newBuilder().readTimeout(timeoutS, TimeUnit.SECONDS).build()
        val req = Request.Builder()
            .url("https://app.example$path")
            .header("Authorization", "Bearer $tok")
            .post(body.toString().toRequestBody(Net.JSON_TYPE))
            .build()
        http.newCall(req).execute().use { r ->
            val obj = runCatching { JSONObject(r.body.string()) }.getOrNull()
            // Errors from execute are not caught here; each caller wraps or catches them.
            return r.code to obj
        }
    }

    /**
     * Any failure, including a non-2xx answer or a bad body, yields null.
     */
    private fun get(path: String, tok: String): JSONObject? = runCatching {
        val req = Request.Builder()
            .url("https://app.example$path")
            .header("Authorization", "Bearer $tok")
            .get()
            .build()
        Net.http.newCall(req).execute().use { r -> if (r.isSuccessful) JSONObject(r.body.string()) else null }
    }.getOrNull()

    private fun wordsJson(p: Project): JSONArray {
        val a = JSONArray()
        for (w in p.transcript?.words.orEmpty()) {
            if (w.hidden) continue
            // Times are sent in seconds; 1250 ms becomes 1.25.
            a.put(JSONObject().put("id", w.id).put("text", w.text)
                .put("start", w.startMs / 1000.0).put("end", w.endMs / 1000.0))
        }
        return a
    }

    /**
     * A blank language code is treated as none, so no lang key is sent.
     */
    private fun lang(p: Project): String? = p.transcript?.languageCode?.takeIf { it.isNotBlank() }

    /**
     * Asks /api/aiedits/direct whether the director is open to this account. An answer is cached
     * for the process; a failed ask answers false without caching.
     */
    suspend fun directorOn(context: Context): Boolean = withContext(Dispatchers.IO) {
        directorHere?.let { return@withContext it }
        val tok = token(context) ?: return@withContext false
        // Only a real answer is cached; a null answer or an exception returns false and leaves
        // directorHere null.
        val on = runCatching { get("/api/aiedits/direct", tok)?.optBoolean("on") }.getOrNull() ?: return@withContext false
        directorHere = on
        on
    }

    /**
     * The reading for the current words key: through the director (with sampled frames) when it
     * is open to this account, else through /api/aiedits/analyze. A cached analysis for the same
     * words key is reused; a failed read records the key in analysisFailed.
     */
    suspend fun reading(context: Context, p: Project, lookName: String?,
                        onStep: (String?) -> Unit): AiEdit = withContext(Dispatchers.IO) {
        val edit = p.aiEdit
        val key = AiEditRuns.wordsKey(p)
        // A key recorded in analysisFailed blocks further reads until the words change.
        if ((edit.analysis != null && edit.wordsKey == key) || edit.analysisFailed == key) return@withContext edit
        val tok = token(context) ?: return@withContext edit.copy(analysisFailed = key)
        val words = wordsJson(p)
        if (words.length() == 0) return@withContext edit
        try {
            var analysis: JSONObject? = null
            var directed: JSONObject? = null
            // Re-asks the endpoint on every reading and overwrites the cached flag. Here a failed
            // ask is stored as false.
            val on = get("/api/aiedits/direct", tok)?.optBoolean("on") == true
            directorHere = on
            if (on) {
                onStep("AI edit: watching your video…")
                val frames = frames(p)
                onStep("AI edit: directing your edit…")
                // Wide means a width-to-height ratio above 1.2: 1920x1080 (1.78) is wide, while
                // square 1080x1080 is tall. A zero height counts as tall.
                val wide = p.height > 0 && p.width.toFloat() / p.height > 1.2f
                val body = JSONObject().put("words", words).put("frames", frames)
                    .put("shape", if (wide) "wide" else "tall")
                lang(p)?.let { body.put("lang", it) }
                lookName?.let { body.put("look", it) }
                // A failed director call becomes (0, null), so the reading falls back to
                // /api/aiedits/analyze.
                val (code, json) = runCatching { post("/api/aiedits/direct", body, tok) }
                    .getOrDefault(0 to null)
                if (code in 200..299 && json?.optJSONObject("analysis") != null) {
                    analysis = json.getJSONObject("analysis")
                    directed = json.optJSONObject("directed")
                    // Read the directed script into the score; a failure here never blocks the edit.
                    directed?.let { d -> runCatching { ScoreRead.readInto(context, d) { onStep(it) } } }
                }
            }
            if (analysis == null) {
                onStep("AI edit: reading your video…")
                val body = JSONObject().put("words", words)
                lang(p)?.let { body.put("lang", it) }
                // Not wrapped, so a network error here reaches the catch and marks the key failed.
                val (code, json) = post("/api/aiedits/analyze", body, tok)
                analysis = if (code in 200..299) json?.optJSONObject("analysis") else null
            }
            if (analysis != null)
                // On the analyze path directed is null, so any earlier direction is cleared along
                // with the new analysis.
                edit.copy(analysis = analysis.toString(), directed = directed?.toString(),
                    wordsKey = key, analysisFailed = null)
            else edit.copy(analysisFailed = key)
        } catch (e: Exception) {
            Log.w(TAG, "reading: ${e.message}")
            edit.copy(analysisFailed = key)
        } finally { onStep(null) }
    }

    /**
     * Stock candidates for the reading's searches: videos first, photos only for queries with no
     * video, at most two per query. Skipped while the stored grid's key matches the searches and
     * the orientation.
     */
    suspend fun stock(context: Context, p: Project, onStep: (String?) -> Unit): AiEdit = withContext(Dispatchers.IO) {
        val edit = p.aiEdit
        val analysis = edit.analysis ?: return@withContext edit // no reading: nothing to search
        val a = runCatching { JSONObject(analysis) }.getOrNull() ?: return@withContext edit
        val orientation = if (p.height > 0 && p.width.toFloat() / p.height > 1.2f) "landscape" else "portrait"
        val searches = a.optJSONArray("searches") ?: JSONArray()
        val queries = ArrayList<String>()
        for (i in 0 until searches.length()) {
            val q = searches.optJSONObject(i)?.optString("query")?.takeIf { it.isNotBlank() } ?: continue
            queries.add(q)
        }
        // Duplicate queries are asked once and keyed once.
        val qs = queries.distinct()
        // For example, ["beach", "city"] in landscape gives "beach|city|landscape"; with no
        // queries the key is "|landscape".
        val key = qs.joinToString("|") + "|" + orientation
        val cached = edit.stock?.let { runCatching { JSONObject(it).optString("key") }.getOrNull() }
        if (cached == key) return@withContext edit // this query set already has a grid
        val tok = token(context) ?: return@withContext edit
        onStep("AI edit: finding b-roll…")
        try {
            val videos = askStock(orientation, tok, "video", qs)
            // Photos only where no video landed.
            val videoless = qs.filter { (videos.optJSONArray(it)?.length() ?: 0) == 0 }
            val photos = if (videoless.isNotEmpty()) askStock(orientation, tok, "photo", videoless) else JSONObject()
            // The director's vetted ids per query, when present, filter the video candidates.
            val vetted = edit.directed?.let { dj ->
                runCatching { JSONObject(dj).optJSONObject("vetted") }.getOrNull()
            }
            val keptVideos = JSONObject()
            for (q in videos.keys()) {
                val arr = videos.getJSONArray(q)
                // With no vetted list for a query, every candidate is allowed. An empty vetted
                // list keeps none.
                val allow = vetted?.optJSONArray(q)?.let { ids -> (0 until ids.length()).map { ids.optString(it) }.toSet() }
                val kept = JSONArray()
                for (i in 0 until arr.length()) {
                    val entry = arr.getJSONObject(i)
                    if (allow != null && !allow.contains(entry.optString("id"))) continue
                    // Filtering runs before the limit, so the two kept are the first two vetted
                    // candidates.
                    if (kept.length() < 2) kept.put(entry)
                }
                keptVideos.put(q, kept)
            }
            val keptPhotos = JSONObject()
            for (k in photos.keys()) {
                val arr = photos.getJSONArray(k)
                val top = JSONArray()
                // Photos are not filtered by vetted ids.
                for (i in 0 until minOf(2, arr.length())) top.put(arr.get(i))
                keptPhotos.put(k, top)
            }
            val stockJson = JSONObject().put("key", key).put("photos", keptPhotos).put("clips", keptVideos).toString()
            edit.copy(stock = stockJson)
        } catch (e: Exception) {
            // The grid key is not stored on failure, so the next call searches again.
            Log.w(TAG, "stock: ${e.message}")
            edit
        } finally { onStep(null) }
    }

    /** /api/aiedits/stock calls for a kind, 24 queries per call; a failed call throws. */
    private fun askStock(orientation: String, tok: String, kind: String, queries: List<String>): JSONObject {
        val results = JSONObject()
        // At most 24 queries per call; for example, 50 queries make calls of 24, 24 and 2.
        for (chunk in queries.chunked(24)) {
            val (code, json) = runCatching {
                post("/api/aiedits/stock", JSONObject().put("queries", JSONArray(chunk))
                    .put("orientation", orientation).put("kind", kind), tok, 60)
            }.getOrDefault(0 to null)
            val r = (if (code in 200..299) json?.optJSONObject("results") else null)
                ?: throw IllegalStateException("stock answered $code")
            // Every query gets an array, even when the answer lacks it, so the loops in stock can
            // use getJSONArray safely.
            for (q in chunk) results.put(q, r.optJSONArray(q) ?: JSONArray())
        }
        return results
    }

    /**
     * Asks /api/beats for the beats plan of a look and stores it under the look. Skipped when the
     * stored plan already carries this sig.
     */
    suspend fun beats(context: Context, p: Project, look: String, sig: String?): AiEdit = withContext(Dispatchers.IO) {
        val edit = p.aiEdit
        val ask = AiEditBeats.askOf(p, look) ?: return@withContext edit
        val existing = edit.beats[look]?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A null sig always asks again.
        if (sig != null && existing?.optString("sig") == sig) return@withContext edit // this built already
        val tok = token(context) ?: return@withContext edit
        try {
            // Send what the stored plan already knows as `reuse`.
            if (existing != null && (existing.has("points") || existing.has("reading") || existing.has("story"))) {
                val reuse = JSONObject()
                // asks is passed on only when one of the three keys above is present.
                for (k in listOf("points", "reading", "asks", "story")) existing.opt(k)?.let { reuse.put(k, it) }
                ask.put("reuse", reuse)
            }
            val (code, json) = post("/api/beats", ask, tok, timeoutS = 120)
            val plan = if (code in 200..299) json?.optJSONObject("plan") else null
            // An empty or missing plan keeps the stored plan for this look.
            if (plan == null || (plan.optJSONArray("beats")?.length() ?: 0) == 0) return@withContext edit
            // Stamping the sig lets the next call with the same sig skip the request.
            if (sig != null) plan.put("sig", sig)
            edit.copy(beats = edit.beats + (look to plan.toString()))
        } catch (e: Exception) {
            Log.w(TAG, "beats: ${e.message}")
            edit
        }
    }

    /**
     * One director turn: /api/aiedits/direct with `revise` in the body, carrying the ask, the
     * current direction as `previous` and its moments. Returns the revised direction, or a
     * plain-language reason why there is none.
     */
    suspend fun revise(context: Context, p: Project, directed: JSONObject, ask: String, lookName: String?,
                       lookId: String): Pair<JSONObject?, String?> = withContext(Dispatchers.IO) {
        val tok = token(context) ?: return@withContext null to SESSION_EXPIRED
        val body = JSONObject().put("words", wordsJson(p))
            .put("shape", if (p.height > 0 && p.width.toFloat() / p.height > 1.2f) "wide" else "tall")
        lang(p)?.let { body.put("lang", it) }
        lookName?.let { body.put("look", it) }
        body.put("revise", JSONObject().put("ask", ask)
            .put("previous", directed.opt("direction") ?: JSONObject.NULL)
            .put("moments", directed.optJSONArray("moments") ?: JSONArray()))
        try {
            val (code, json) = post("/api/aiedits/direct", body, tok, timeoutS = 150)
            // Status codes are checked before the body. These three map to fixed messages even
            // when the server sent an error text.
            when (code) {
                401, 403 -> return@withContext null to SESSION_EXPIRED
                429 -> return@withContext null to ASK_TOO_MANY
                501 -> return@withContext null to ASK_OFF
            }
            val dir = json?.optJSONObject("direction")
            if (code in 200..299 && dir != null) dir to null
            else null to (json?.optString("error")?.takeIf { it.isNotBlank() } ?: ASK_FAILED)
        } catch (e: Exception) {
            // Only transport failures land here; HTTP errors are handled above.
            null to ASK_UNREACHED
        }
    }

    /**
     * The captions as (word id, text) pairs per line when the Kesar style is in use, without empty
     * lines; null when the style is unused, there is no transcript, or no line has words.
     */
    fun kesarCaptions(p: Project): List<List<Pair<String, String>>>? {
        if (p.style.templateId != "kesar" &&
            p.style.lines.values.none { it.styleId == "kesar" }) return null
        val words = p.transcript?.words ?: return null
        val byId = words.associateBy { it.id }
        return p.captions.map { line ->
            line.wordIds.mapNotNull { byId[it]?.let { w -> w.id to w.text } }
        }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
    }

    /** The content sig of a captions state. */
    fun kesarSig(captions: List<List<Pair<String, String>>>): String = KesarPlans.sig(captions)

    /**
     * Kesar styling: the engine builds the ask from the shown words, and /api/kesar answers the
     * plan, stored when its sig matches the ask's. One ask per content sig per session; a stored
     * plan with the same sig is reused.
     */
    suspend fun kesar(context: Context, p: Project): AiEdit = withContext(Dispatchers.IO) {
        val edit = p.aiEdit
        val words = JSONArray()
        for (w in p.transcript?.words.orEmpty()) if (!w.hidden)
            // Words with authored marks (emphasis, color or scale) are flagged.
            words.put(JSONObject().put("id", w.id).put("text", w.text)
                .put("start", w.startMs / 1000.0).put("end", w.endMs / 1000.0).also {
                    // A scale of exactly 1 counts as unmarked.
                    if (w.emphasis || w.color != null || w.scale != 1f) it.put("marked", true)
                })
        if (words.length() == 0) return@withContext edit
        val reply = runCatching {
            JSONObject(EditsEngine.get(context).kesarAsk(JSONObject().put("words", words).toString()))
        }.getOrNull() ?: return@withContext edit
        val sig = reply.optString("sig").takeIf { it.isNotEmpty() } ?: return@withContext edit
        // An unparseable stored plan reads as no match, so the ask proceeds.
        if (edit.kesar?.let { runCatching { JSONObject(it).optString("sig") }.getOrNull() } == sig) return@withContext edit
        if (kesarAsked == sig) return@withContext edit
        val tok = token(context) ?: return@withContext edit
        // Set before the request, so a failed or empty answer is not re-sent for this sig in the
        // session. It is set after the token check, so a missing token does not use up the ask.
        kesarAsked = sig
        try {
            // A plan whose sig differs from the ask's is dropped.
            val body = JSONObject().put("captions", reply.getJSONArray("captions")).put("pages", true)
            val (code, json) = post("/api/kesar", body, tok, timeoutS = 120)
            val plan = if (code in 200..299) json?.optJSONObject("plan") else null
            if (plan == null || plan.optString("sig") != sig) return@withContext edit
            edit.copy(kesar = plan.toString())
        } catch (e: Exception) {
            Log.w(TAG, "kesar: ${e.message}")
            edit
        }
    }

    /** Asks /api/kesar for a plan of the given caption pages; null on any failure. */
    suspend fun kesarPlan(context: Context,
                           captions: List<List<Pair<String, String>>>): JSONObject? = withContext(Dispatchers.IO) {
        val tok = token(context) ?: return@withContext null
        val pages = JSONArray()
        for (cap in captions) {
            val page = JSONArray()
            for ((id, text) in cap) page.put(JSONObject().put("id", id).put("text", text))
            pages.put(page)
        }
        // pages is false here, unlike the true sent by kesar.
        val body = JSONObject().put("captions", pages).put("pages", false)
        try {
            val (code, json) = post("/api/kesar", body, tok, timeoutS = 120)
            if (code in 200..299) json?.optJSONObject("plan") else null
        } catch (e: Exception) {
            Log.w(TAG, "kesar captions: ${e.message}")
            null
        }
    }

    // === FOOTAGE READING

    /**
     * Scans the footage on the device, sends the cuts, frames and words to /api/footage, and
     * stores the engine's entry for the reading it answers; without one, a cuts-only entry is
     * stored. Skipped while the stored entry's key matches the footage key.
     */
    suspend fun footage(context: Context, p: Project, onStep: (String?) -> Unit): AiEdit =
        withContext(Dispatchers.IO) {
            val edit = p.aiEdit
            val key = FootageScan.keyOf(p)
            if (edit.footage?.let { runCatching { JSONObject(it).optString("key") }.getOrNull() } == key)
                return@withContext edit // this cut already has its reading
            val words = wordsJson(p)
            if (words.length() == 0) return@withContext edit
            val tok = token(context) ?: return@withContext edit
            try {
                onStep("AI edit: watching your video…")
                val t0 = System.nanoTime()
                val scan = FootageScan.scan(context, p)
                // Nanoseconds to milliseconds, for the log only.
                val mine = (System.nanoTime() - t0) / 1_000_000L
                Log.i(TAG, "footage: scanned in ${mine} ms: " +
                    (scan?.let { "${it.cuts.length()} cuts ${it.cuts}, ${it.frames.length()} frames" }
                        ?: "nothing (the video would not read)"))
                var entry: JSONObject? = null
                if (scan != null) {
                    val text = (0 until words.length()).joinToString(" ") { words.getJSONObject(it).optString("text") }
                    val body = JSONObject().put("key", key).put("duration", p.durationMs / 1000.0)
                        .put("cuts", scan.cuts).put("frames", scan.frames).put("text", text)
                    val (code, json) = runCatching { post("/api/footage", body, tok, timeoutS = 90) }
                        .getOrDefault(0 to null)
                    val rd = json?.optJSONObject("reading")
                    Log.i(TAG, "footage: /api/footage answered $code: ${rd?.let { "${it.optJSONArray("shots")?.length() ?: 0} shots, tone ${it.optString("tone", "-")}, kinds ${(0 until (it.optJSONArray("shots")?.length() ?: 0)).joinToString(" ") { i -> it.getJSONArray("shots").getJSONObject(i).optString("kind") }}" } ?: "no reading"}")
                    // An entry needs both a 2xx answer and an engine that accepts the reading; any
                    // other case falls through to the cuts-only entry.
                    entry = if (code in 200..299) json?.opt("reading")?.let { r ->
                        runCatching {
                            val engine = EditsEngine.get(context)
                            JSONObject(engine.footage(JSONObject().put("op", "read").put("reading", r).toString()))
                        }.getOrNull()
                    } else null
                }
                if (entry == null) {
                    // Cuts-only fallback entry.
                    entry = JSONObject().put("v", 1).put("key", key)
                        .put("cuts", scan?.cuts ?: JSONArray()).put("shots", JSONArray())
                }
                edit.copy(footage = entry.toString())
            } catch (e: Exception) {
                Log.w(TAG, "footage: ${e.message}")
                edit
            } finally { onStep(null) }
        }

    /**
     * Sample frames for the director: evenly spaced (at least 1.5 s apart, about 120 at most),
     * scaled to 384 px on the long side, JPEG quality 70, base64 without wrapping.
     */
    private fun frames(p: Project): JSONArray {
        val out = JSONArray()
        val dur = p.durationMs
        if (dur <= 0) return out
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(p.sourcePath)
            // Frames are spaced evenly, rounded up to a whole 100 ms, and never closer than 1.5 s.
            // For a 10-minute video, 600000 / 120 = 5000 ms, giving 120 frames. For a 60 s video,
            // 500 ms is raised to 1500 ms, giving 40 frames at 0.75 s, 2.25 s, … 59.25 s.
            val step = max(1500L, ceil(dur / 120.0 / 100.0).toLong() * 100L)
            // Starting at half a step puts each frame in the middle of its interval rather than on
            // the first one.
            var t = step / 2
            // Stops 50 ms before the end so the last request does not land past the final frame.
            while (t < dur - 50) {
                // getFrameAtTime takes microseconds. CLOSEST_SYNC returns the nearest sync frame,
                // so the picture can be some way off t.
                val full = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                if (full != null) {
                    // Scales the long side to 384 px, upscaling small sources too. For example,
                    // 1920x1080 gives f = 0.2 and a 384x216 frame.
                    val f = 384f / max(full.width, full.height)
                    val bmp = Bitmap.createScaledBitmap(full,
                        max(2, (full.width * f).roundToInt()), max(2, (full.height * f).roundToInt()), true)
                    val bos = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos)
                    out.put(JSONObject().put("t", t.toDouble().roundToLong() / 1000.0)
                        .put("jpeg", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)))
                    // createScaledBitmap can hand back the source itself when the size already
                    // matches. Recycling only a distinct copy avoids recycling the same bitmap
                    // twice.
                    if (bmp !== full) bmp.recycle()
                    full.recycle()
                }
                t += step
            }
        } catch (e: Exception) {
            Log.w(TAG, "frames: ${e.message}")
        } finally { retriever.release() }
        return out
    }
}
