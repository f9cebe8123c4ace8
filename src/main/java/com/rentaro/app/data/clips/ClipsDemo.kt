/*
 * Stands in for the clips server with an in-memory set of jobs, chosen by the scenario string, and
 * answers each call after a short delay with the status code and JSON body the store expects. The
 * scenario picks the starting jobs, the balance the 402 gate checks, and whether the newer job and
 * clip shapes are sent. create, createFromLink, cancel and hook edit the shared job list, and
 * create and cancel also move the balances; render and layout only set per-clip counters. Each
 * list answer moves running jobs on by the poll count and counts those redraw and render counters
 * down one step.
 */
package com.rentaro.app.data.clips

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import com.rentaro.core.clips.ClipLinks
import com.rentaro.core.clips.ClipOptions
import com.rentaro.core.clips.ClipTime
import com.rentaro.core.clips.HookStyles
import com.rentaro.core.plan.Tiers
import com.rentaro.core.srt.Srt
import java.io.File
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * A scripted clips backend that answers like the real server, so every
 * screen can be driven without one. Watch for `RentaroClips` in the log.
 */
class ClipsDemo(private val context: Context, private val scenario: String) {

    /**
     * If getExternalFilesDir returns null, java.io.File takes "demo" as a relative path, so the
     * reel and subtitle files are then simply not found.
     */
    private val dir = File(context.getExternalFilesDir(null), "demo")
    private val video = File(dir, "reel25.mp4")
    // Wide footage when it is there, else the reel itself.
    private val wide = File(dir, "clips_wide.mp4").takeIf { it.exists() } ?: video

    /**
     * Thirty minutes, 1800 s. This is the balance every answer reports, and create and cancel move
     * it together with serverBalance.
     */
    private var balance = 30.0 * 60
    // The ledger the 402 gate checks. `short` leaves it below the
    // displayed balance.
    private var serverBalance = if (scenario == "short") 4.0 * 60 else balance

    /**
     * Counts only the list calls that get past the 503 and 401 checks. All running jobs share it,
     * so every running job is at the same stage, apart from the Founder lead.
     */
    private var polls = 0
    // `new` and `features` both send the newer job and clip shapes.
    private val newShapes = scenario == "new" || scenario == "features"
    // Only `features` reports the link feature in the list answer.
    private val features = scenario == "features"
    /**
     * Keyed "jobId/clipId", the value is how many more list answers mark that clip with relayout
     * set to true.
     */
    private val redraw = HashMap<String, Int>()
    /**
     * Keyed "jobId/clipId", the value is how many more list answers show the clip as rendering
     * before relayouts gives it the reel as its video.
     */
    private val renders = HashMap<String, Int>()
    /**
     * Kept newest first, because create and createFromLink insert at index 0. The empty,
     * unavailable and signedout scenarios start with no jobs, and so does features.
     */
    private val jobs = ArrayList<JsonObject>().apply {
        if (features) {
            // No jobs at all.
        } else if (newShapes) {
            // A queued job with others ahead of it, and a running link job.
            add(JsonObject(running("2b8f1c4e-0000-4000-8000-000000000021", "Founder podcast ep 13", 40.0 * 60, queued = true)
                + ("ahead" to JsonPrimitive(2))))
            // A link job with 1 s of source and nothing charged, so cancelling it refunds 0.
            add(JsonObject(running("2b8f1c4e-0000-4000-8000-000000000022", "YouTube video", 1.0, charged = 0.0)
                + ("byLink" to JsonPrimitive(true))))
            add(done())
            // A link to a video nobody shared.
            add(JsonObject(ended(
                "2b8f1c4e-0000-4000-8000-000000000023", "error", "Google Drive video",
                "This Google Drive video is not shared with anyone who has the link. " +
                    "Share it, then paste the link again. Nothing was charged.",
            ) + mapOf<String, JsonElement>(
                "sourceSeconds" to JsonPrimitive(1),
                "chargedSeconds" to JsonPrimitive(0),
                "byLink" to JsonPrimitive(true),
            )))
        } else if (scenario != "empty" && scenario != "unavailable" && scenario != "signedout") {
            // The only running job in the default set. Because of its Founder name, advance puts
            // it two stages ahead of polls.
            add(running("2b8f1c4e-0000-4000-8000-000000000002", "Founder podcast ep 12", 52.0 * 60))
            add(done())
            add(ended(
                "2b8f1c4e-0000-4000-8000-000000000003", "error", "Team call recording",
                "No moment in this part of the video would stand alone as a clip. " +
                    "Try another part, or a different topic. Your clip minutes are back.",
            ))
            add(ended(
                "2b8f1c4e-0000-4000-8000-000000000004", "cancelled", "Interview with Asha",
                "Stopped. Your clip minutes are back.",
            ))
        }
    }

    /**
     * Runs after jobs is built, so the render counter for c01 refers to the done() job, whose id
     * ends in 001.
     */
    init {
        // In the new shapes, clip c01 of the finished job starts mid-render
        // and stays so for three list answers.
        if (newShapes) {
            // With 3, relayouts marks c01 as rendering on list answers one to three and attaches
            // the reel on the fourth.
            renders["2b8f1c4e-0000-4000-8000-000000000001/c01"] = 3
        }
        Log.i(TAG, "demo $scenario: ${jobs.size} jobs, balance ${balance.toInt()} s")
    }

    /**
     * Every answer goes through here. The log shows the first 160 characters of the body.
     */
    private fun reply(status: Int, body: JsonObject): ClipsStore.Reply {
        Log.i(TAG, "answer $status ${body.toString().take(160)}")
        return ClipsStore.Reply(status, body)
    }

    /**
     * The unavailable and signedout answers return before polls is bumped, so those scenarios
     * never move any job on.
     */
    suspend fun list(): ClipsStore.Reply {
        delay(400)
        if (scenario == "unavailable") return reply(503, buildJsonObject {
            put("error", "Clips are not switched on yet. Please try again later.")
            put("code", "clips_unavailable")
        })
        if (scenario == "signedout") return reply(401, buildJsonObject {
            put("error", "Unauthorized")
        })
        // Bumped before the jobs are rebuilt, so the first list answer already reads STAGES at
        // index 1 (download at 0.4) for a job with no lead.
        polls++
        // Running jobs move on a stage; the rest settle pending redraws
        // and renders.
        jobs.replaceAll { j ->
            if ((j["status"] as JsonPrimitive).content == "running") advance(j) else relayouts(j)
        }
        // The whole list is sent on every answer, newest first, together with the displayed
        // balance, not serverBalance.
        return reply(200, buildJsonObject {
            put("jobs", JsonArray(jobs))
            put("balance", buildJsonObject { put("seconds", balance) })
            if (features) {
                put("features", buildJsonObject { put("link", true) })
            }
        })
    }

    suspend fun create(name: String, durationMs: Long, options: ClipOptions): ClipsStore.Reply {
        delay(600)
        // A duration of 90 500 ms gives a source of 90.5 s.
        val sourceSeconds = durationMs / 1000.0
        // The charge follows the part of the video the options pick.
        val part = options.partSeconds(sourceSeconds)
        // The charge depends only on the part that the options select, not on the whole source.
        val charged = Tiers.clipChargeSeconds(part)
        Log.i(TAG, "create '$name' part ${part.toInt()} s charge $charged s balance ${balance.toInt()} s options ${options.toJson()}")

        // The gate reads serverBalance. In the short scenario that starts at 240 s while 1800 s is
        // displayed, so a 300 s charge gets a 402 with remaining 240 and a pack picked for the 60
        // s shortfall.
        if (charged > serverBalance) return reply(402, buildJsonObject {
            put("error", ClipTime.minutesMessage(charged, serverBalance.toInt()))
            put("code", "clip_minutes")
            put("needed", charged)
            put("remaining", serverBalance.toInt())
            put("pack", Tiers.clipPackFor(charged - serverBalance.toInt()).type)
        })

        // The balances are only taken once the gate has passed, so a refused create leaves both
        // totals as they were.
        balance -= charged
        serverBalance -= charged
        // The id suffix is 10 plus the current job count: with four jobs the new id ends in 14.
        val j = running(
            "2b8f1c4e-0000-4000-8000-0000000000${10 + jobs.size}",
            name, sourceSeconds, queued = true, charged = charged.toDouble(),
        )
        jobs.add(0, j)
        return reply(201, buildJsonObject {
            put("job", j)
            put("balance", buildJsonObject { put("seconds", balance) })
        })
    }

    suspend fun createFromLink(link: String, options: ClipOptions): ClipsStore.Reply {
        delay(500)
        Log.i(TAG, "create by link '$link' options ${options.toJson()}")
        // The link check comes first, and the YouTube switch can only turn an Ok into a Bad, never
        // the other way round.
        var result: ClipLinks.Result = ClipLinks.usable(link)
        // YouTube links can be switched off for the demo.
        if (youtubeOff && result is ClipLinks.Result.Ok && result.kind == ClipLinks.Kind.YOUTUBE) {
            result = ClipLinks.Result.Bad("YouTube links do not work yet: YouTube stops our servers from " +
                "reading videos. For a video on your channel, open YouTube Studio, go to " +
                "Content, press the three dots next to the video, choose Download, and drop " +
                "the file here. Google Drive, Dropbox and OneDrive links work.")
        }
        // Both link answers leave the balances alone. A usable link makes a job charged 0 and
        // placed first, and a Bad result comes back as a 400 tied to the link field.
        return when (result) {
            is ClipLinks.Result.Bad -> reply(400, buildJsonObject {
                put("error", result.error)
                put("field", "link")
            })
            is ClipLinks.Result.Ok -> {
                val j = JsonObject(
                    running(
                        "2b8f1c4e-0000-4000-8000-0000000000${30 + jobs.size}",
                        result.label, 1.0, queued = true, charged = 0.0,
                    ) + mapOf<String, JsonElement>(
                        "byLink" to JsonPrimitive(true),
                        "ahead" to JsonPrimitive(0),
                    )
                )
                jobs.add(0, j)
                reply(201, buildJsonObject {
                    put("job", j)
                    put("balance", buildJsonObject { put("seconds", balance) })
                })
            }
        }
    }

    /** The stages a running job walks through, one per list answer. */
    private val STAGES = listOf(
        "queued" to 0.0, "download" to 0.4, "transcribe" to 0.3, "transcribe" to 0.8,
        "curate" to 0.2, "curate" to 0.7, "cut" to 0.5,
        "style" to 0.5, "render" to 0.3, "render" to 0.8, "upload" to 0.6,
    )

    /**
     * Builds a new object and keeps every other field, so the job's clips, charge and id stay the
     * same.
     */
    private fun advance(j: JsonObject): JsonObject {
        // Jobs named "Founder…" run two stages ahead.
        val name = (j["name"] as JsonPrimitive).content
        // With polls at 1, a Founder job reads index 3, transcribe at 0.8, and any other job reads
        // index 1, download at 0.4.
        val lead = if (name.startsWith("Founder")) 2 else 0
        // Indexes past the end are clamped, so from the eleventh answer a job without lead stays
        // on upload at 0.6 and never finishes here.
        val (stage, pct) = STAGES[minOf(STAGES.lastIndex, polls + lead)]
        return JsonObject(j + mapOf(
            "status" to JsonPrimitive(if (stage == "queued") "queued" else "running"),
            "progress" to buildJsonObject {
                put("stage", stage)
                put("pct", pct)
            },
        ))
    }

    /**
     * Counts down pending redraws and renders of a job's clips, marking
     * each clip with what it is doing. A finished render gets its video.
     */
    private fun relayouts(j: JsonObject): JsonObject {
        // Jobs without clips, such as queued, errored or cancelled ones, come back unchanged and
        // consume no counters.
        val clips = j["clips"] as? JsonArray
        if (clips == null || clips.isEmpty()) return j
        val jobId = (j["id"] as JsonPrimitive).content
        val repaired = clips.map { el ->
            val clip = el as JsonObject
            val key = "$jobId/${(clip["id"] as JsonPrimitive).content}"
            // The flag uses the count from before it is lowered. After layout sets 2, two answers
            // show relayout true and every later one shows false. Entries that reach zero stay in
            // the map.
            val shots = redraw[key] ?: 0
            if (shots > 0) redraw[key] = shots - 1
            val queued = renders[key]
            val onScreen = JsonObject(clip + ("relayout" to JsonPrimitive(shots > 0)))
            // A clip with no render entry only gets the relayout flag.
            if (queued == null) onScreen else {
                if (queued > 0) {
                    renders[key] = queued - 1
                    JsonObject(onScreen + ("rendering" to JsonPrimitive(true)))
                } else {
                    // Removing the key ends the render, so hook stops answering 409 for this clip.
                    renders.remove(key)
                    // The reel stands in for the captioned cut.
                    val cut = "file://${video.absolutePath}"
                    // This cast assumes that every clip in the list carries a urls object, which
                    // doneClip always builds.
                    val urls = clip["urls"] as JsonObject
                    JsonObject(onScreen + mapOf(
                        "rendering" to JsonPrimitive(false),
                        "urls" to JsonObject(urls + mapOf(
                            "video" to JsonPrimitive(cut),
                            "download" to JsonPrimitive(cut),
                        )),
                    )).also {
                        Log.i(TAG, "render $key: its captioned video is ready (demo)")
                    }
                }
            }
        }
        // The rebuilt clips replace the old array, and the rest of the job is copied over
        // unchanged.
        return JsonObject(j + ("clips" to JsonArray(repaired)))
    }

    /**
     * When charged is not given, it equals seconds, so an uploaded job is charged its full source
     * length unless create passes the part charge.
     */
    private fun running(
        id: String, name: String, seconds: Double,
        queued: Boolean = false, charged: Double = seconds,
    ) = buildJsonObject {
        put("id", id)
        put("status", if (queued) "queued" else "running")
        put("name", name)
        put("sourceSeconds", seconds)
        put("chargedSeconds", charged)
        put("options", buildJsonObject {
            put("hookTitle", true)
            put("count", 8)
        })
        put("progress", buildJsonObject {
            put("stage", if (queued) "queued" else "transcribe")
            put("pct", if (queued) 0.0 else 0.35)
        })
        put("clips", JsonArray(emptyList()))
        put("error", JsonNull)
        // Timestamps are computed at build time, four minutes before now.
        put("createdAt", OffsetDateTime.now().minusMinutes(4).toString())
        put("finishedAt", JsonNull)
    }

    /**
     * Builds a finished job that ended with an error or was cancelled. The message goes in error,
     * and the length and charge are fixed at 21 minutes.
     */
    private fun ended(id: String, status: String, name: String, error: String) =
        buildJsonObject {
            put("id", id)
            put("status", status)
            put("name", name)
            put("sourceSeconds", 21 * 60)
            put("chargedSeconds", 21 * 60)
            put("options", buildJsonObject { put("hookTitle", true) })
            put("progress", buildJsonObject {
                put("stage", "done")
                put("pct", 1)
            })
            put("clips", JsonArray(emptyList()))
            put("error", error)
            put("createdAt", OffsetDateTime.now().minusDays(1).toString())
            put("finishedAt", OffsetDateTime.now().minusDays(1).plusMinutes(9).toString())
        }

    /** A finished job with three clips cut from the reel. */
    private fun done() = buildJsonObject {
        // The reel serves as the video of every clip. Each poster is one frame of it, taken at
        // that clip's atMs.
        val fileUrl = "file://${video.absolutePath}"
        // Read once per done() call, and the same word list is shared by all three clips.
        val words = demoWords()
        put("id", "2b8f1c4e-0000-4000-8000-000000000001")
        put("status", "done")
        put("name", "Founder podcast ep 11")
        put("sourceSeconds", 48 * 60)
        put("chargedSeconds", 48 * 60)
        put("options", buildJsonObject {
            put("hookTitle", true)
            put("count", 8)
        })
        put("progress", buildJsonObject {
            put("stage", "done")
            put("pct", 1)
        })
        // Clips are listed in rank order 1, 2, 3 even though their ids are c03, c01 and c07.
        val out = buildJsonArray {
            add(doneClip(
                words, fileUrl, "c03", 1, title = "Nobody wants to go to your wedding",
                start = 133.46, atMs = 2000, score = 86,
                firstWord = null, withSource = true,
                hook = "Nobody wants to go to your wedding",
                stranger = mapOf("stay" to 8, "clear" to 9, "delivered" to 8, "send" to 9),
                scores = mapOf("hook" to 9, "payoff" to 8, "shareability" to 9),
                // In the new shapes it has no cut yet, so a render can be asked for.
                withVideo = !newShapes,
            ))
            add(doneClip(
                words, fileUrl, "c01", 2, title = "The first hire is the hardest",
                start = 412.0, atMs = 9000, score = 74,
                firstWord = "So", withSource = true,
                // No title card of its own.
                hook = null, stranger = mapOf("stay" to 7, "clear" to 5, "delivered" to 8, "send" to 6),
                scores = mapOf("hook" to 6, "payoff" to 8, "shareability" to 6),
                withVideo = !newShapes,
                // In the new shapes it is being rendered.
                rendering = newShapes,
            ))
            add(doneClip(
                words, fileUrl, "c07", 3, title = "Why we stopped running ads",
                start = 1730.2, atMs = 16000, score = 69,
                firstWord = null, withSource = false,
                hook = "We stopped running ads",
                stranger = mapOf("stay" to 7, "clear" to 8, "delivered" to 7, "send" to 7),
                scores = mapOf("hook" to 7, "payoff" to 7, "shareability" to 7),
            ))
        }
        // The clips are put in here, after options and progress, together with fixed timestamps
        // three hours ago.
        put("clips", out)
        put("error", JsonNull)
        put("createdAt", OffsetDateTime.now().minusHours(3).toString())
        put("finishedAt", OffsetDateTime.now().minusHours(3).plusMinutes(11).toString())
    }

    /** One finished clip. [hook] is null for a clip without a title card. */
    private fun doneClip(
        words: List<Triple<String, String, Pair<Long, Long>>>,
        fileUrl: String, id: String,
        rank: Int, title: String, start: Double, atMs: Long, score: Int,
        firstWord: String?, withSource: Boolean,
        hook: String?,
        stranger: Map<String, Int>, scores: Map<String, Int>,
        withVideo: Boolean = true,
        rendering: Boolean = false,
    ) = buildJsonObject {
        put("id", id)
        put("rank", rank)
        put("title", title)
        // A clip without a hook gets neither a hook field, hook options, a hook style nor a title
        // card.
        if (hook != null) put("hook", hook)
        put("caption", "$title. Watch to the end.")
        put("hashtags", buildJsonArray {
            add(JsonPrimitive("podcast")); add(JsonPrimitive("#founders"))
        })
        // Only the first-ranked clip carries the extra title lines.
        if (hook != null) {
            put("hookOptions", buildJsonArray {
                add(JsonPrimitive("Your wedding is not their priority"))
                add(JsonPrimitive("Stop inviting everyone you know"))
                if (rank == 1) {
                    add(JsonPrimitive("Guests come for the food"))
                    add(JsonPrimitive("Small weddings are winning"))
                    add(JsonPrimitive("Invite fewer people"))
                }
            })
            // Only rank 1 gets punch. Every other clip with a hook gets headline.
            put("hookStyle", if (rank == 1) "punch" else "headline")
        }
        put("start", start)
        put("end", start + 24.6)
        put("duration", 23.9)
        put("score", score)
        // At or above 80 the tier is Strong, so c03 at 86 is Strong and c01 at 74 and c07 at 69
        // are Good.
        put("tier", if (score >= 80) "Strong" else "Good")
        put("scores", buildJsonObject { for ((k, v) in scores) put(k, v) })
        put("why", "A clear question and a sharp answer: the payoff lands in the last line, and it needs no context.")
        put("width", 1080)
        put("height", 1920)
        put("stranger", buildJsonObject { for ((k, v) in stranger) put(k, v) })
        if (rendering) put("rendering", true)
        put("urls", buildJsonObject {
            // Without video and download, render treats the clip as not yet made and queues it.
            if (withVideo) {
                put("video", fileUrl)
                put("download", fileUrl)
            }
            put("base", fileUrl)
            // The poster is left out when no frame could be read.
            poster(id, atMs)?.let { put("poster", "file://${it.absolutePath}") }
            // Points at the wide footage, or at the reel when there is none.
            if (withSource) put("source", "file://${wide.absolutePath}")
        })
        put("edit", demoEdit(words, firstWord))
        // A title card only when the clip has a hook.
        put("graphics", buildJsonArray {
            if (hook != null) {
                add(buildJsonObject {
                    put("templateId", "hook_title_card")
                    put("atMs", 0)
                    put("durationMs", 2200)
                    put("box", buildJsonObject {
                        put("x", 0.08); put("y", 0.12)
                        put("w", 0.84); put("h", 0.18)
                    })
                    put("params", buildJsonObject { put("text", hook) })
                })
            }
        })
        put("language", "hi")
    }

    /** Words from the reel's subtitles; a short fixture stands in when they can't be read. */
    private fun demoWords(): List<Triple<String, String, Pair<Long, Long>>> {
        val file = File(dir, "reel25.srt")
        // Any read or parse failure becomes null, so a missing subtitle file falls back to the
        // fixture like an empty one.
        val parsed = runCatching { Srt.parse(file.readText()) }.getOrNull()
        if (parsed.isNullOrEmpty()) {
            // In the fixture each word lasts 400 ms, so "wedding", at index 6, runs from 2400 to
            // 2800 ms with id w6.
            return listOf("Nobody", "wants", "to", "go", "to", "your", "wedding")
                .mapIndexed { i, s -> Triple("w$i", s, i * 400L to (i + 1) * 400L) }
        }
        val (transcript, _) = Srt.toTranscript(parsed)
        return transcript.words.map { Triple(it.id, it.text, it.startMs to it.endMs) }
    }

    private fun demoEdit(
        words: List<Triple<String, String, Pair<Long, Long>>>,
        firstWord: String?,
    ) = buildJsonObject {
        put("words", buildJsonArray {
            // Only the first word's text can be swapped. Its id and timing are kept, so captions
            // stay aligned.
            words.forEachIndexed { i, (id, text, ms) ->
                add(buildJsonObject {
                    put("id", id)
                    put("text", if (i == 0 && firstWord != null) firstWord else text)
                    put("startMs", ms.first)
                    put("endMs", ms.second)
                })
            }
        })
        put("captionSegments", buildJsonArray {
            // Groups the word ids in threes: the seven fixture words give segments of 3, 3 and 1.
            words.map { it.first }.chunked(3).forEach { group ->
                add(buildJsonArray { group.forEach { add(JsonPrimitive(it)) } })
            }
        })
        put("captionStyle", "rentaro_shadow")
        put("accentColor", "#FF3366")
        put("captionTextColor", "#FFFFFF")
        put("captionBox", buildJsonObject {
            put("xPercent", 50); put("yPercent", 72); put("widthPercent", 80)
        })
        put("captionFontScale", 1.1)
        put("captionLines", "single")
        put("music", buildJsonObject { put("bed", "bright_shoes") })
    }

    suspend fun render(jobId: String, clipId: String): ClipsStore.Reply {
        delay(400)
        // A clip counts as found only when the job exists and has a matching clip. Anything else
        // gets the same 404.
        val job = jobs.firstOrNull { (it["id"] as JsonPrimitive).content == jobId }
        val clip = (job?.get("clips") as? JsonArray)
            ?.map { it as JsonObject }
            ?.firstOrNull { (it["id"] as JsonPrimitive).content == clipId }
        if (clip == null) return reply(404, buildJsonObject { put("error", "Not found") })
        // Already rendered: ready, and nothing queued.
        val urls = clip["urls"] as? JsonObject
        // A clip that already has a video is not queued again, and its render counter is left
        // alone.
        if (urls?.containsKey("video") == true) {
            return reply(200, buildJsonObject {
                put("ok", true)
                put("ready", true)
            })
        }
        // Two list answers show the clip rendering and the third gives it the reel. Calling again
        // while it renders sets the count back to 2.
        renders["$jobId/$clipId"] = 2
        Log.i(TAG, "render $jobId $clipId: queued (demo)")
        return reply(202, buildJsonObject {
            put("ok", true)
            put("queued", true)
        })
    }

    suspend fun hook(jobId: String, clipId: String, text: String, style: String): ClipsStore.Reply {
        delay(400)
        // An unknown job gives -1, and getOrNull(-1) is null, so the elvis below answers 404.
        val jobIndex = jobs.indexOfFirst { (it["id"] as JsonPrimitive).content == jobId }
        val clips = (jobs.getOrNull(jobIndex)?.get("clips") as? JsonArray)?.map { it as JsonObject }
            ?: return reply(404, buildJsonObject { put("error", "Not found") })
        val clipIndex = clips.indexOfFirst { (it["id"] as JsonPrimitive).content == clipId }
        if (clipIndex < 0) return reply(404, buildJsonObject { put("error", "Not found") })
        // The text is checked only after cleaning by HookStyles.line, so input that cleans to
        // nothing gets the 400.
        val clean = HookStyles.line(text)
        if (clean.isEmpty()) return reply(400, buildJsonObject {
            put("error", "Write a title of a few words.")
        })
        if (!HookStyles.isStyle(style)) return reply(400, buildJsonObject {
            put("error", "Pick one of the title styles.")
        })
        // A clip being rendered keeps the title it was started with.
        if (renders.containsKey("$jobId/$clipId")) return reply(409, buildJsonObject {
            put("error", "This clip is being made right now. Change its title when it is ready.")
        })
        // A rank-1 clip has five options, so adding a new line gives six. If the line is already
        // among them, distinct keeps five.
        val updated = mapOf(
            "hook" to JsonPrimitive(clean),
            "hookStyle" to JsonPrimitive(style),
            // The new line first, then the earlier options, without repeats.
            "hookOptions" to buildJsonArray {
                (listOf(clean) + (clips[clipIndex]["hookOptions"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty())
                    .distinct().take(6).forEach { add(JsonPrimitive(it)) }
            },
            // The old cut no longer matches the title, so it is dropped.
            "urls" to ((clips[clipIndex]["urls"] as? JsonObject)
                ?.let { JsonObject(it - "video" - "download") } ?: JsonObject(emptyMap())),
        )
        // Only the matching clip is replaced. Its graphics are not touched, so the title card text
        // stays the old hook.
        val rebuilt = JsonArray(clips.mapIndexed { i, c ->
            if (i == clipIndex) JsonObject(c + updated) else c
        })
        // The job keeps its place in the list, and only its clips array changes.
        jobs[jobIndex] = JsonObject(jobs[jobIndex] + ("clips" to rebuilt))
        Log.i(TAG, "hook $jobId $clipId: \"$clean\" $style (demo)")
        return reply(200, buildJsonObject {
            put("ok", true)
            put("hook", clean)
            put("hookStyle", style)
        })
    }

    suspend fun cancel(id: String): ClipsStore.Reply {
        delay(300)
        // Any job that is found is marked cancelled, whatever its status was. Only a job that was
        // still live is refunded.
        val i = jobs.indexOfFirst { (it["id"] as JsonPrimitive).content == id }
        if (i < 0) return reply(404, buildJsonObject { put("error", "Not found") })
        // The old object is kept so that the refund check below reads the status from before the
        // overwrite.
        val j = jobs[i]
        jobs[i] = JsonObject(j + mapOf(
            "status" to JsonPrimitive("cancelled"),
            "error" to JsonPrimitive("Stopped. Your clip minutes are back."),
            "progress" to buildJsonObject {
                put("stage", "done")
                put("pct", 1)
            },
        ))
        // A queued or running job gets back whatever it was charged: 0 for link jobs, the full
        // charge for an uploaded one. It goes back to both totals.
        val live = (j["status"] as? JsonPrimitive)?.content in setOf("queued", "running")
        // For example, a created job charged 300 s and cancelled while queued puts 300 s back on
        // both balances. Cancelling a done job puts back nothing.
        val charged = if (!live) 0.0 else
            (j["chargedSeconds"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
        balance += charged
        serverBalance += charged
        return reply(200, buildJsonObject { put("job", jobs[i]) })
    }

    /**
     * Redraw a clip's layout. Acknowledged at once; the next two list
     * answers mark the clip with `relayout`.
     */
    suspend fun layout(jobId: String, clipId: String): ClipsStore.Reply {
        delay(500)
        // The job and clip are not looked up, so an unknown pair is still acknowledged and only
        // sets a counter that no clip reads.
        redraw["$jobId/$clipId"] = 2
        Log.i(TAG, "layout $jobId $clipId: redrawn (demo)")
        return reply(202, buildJsonObject { put("ok", true) })
    }

    /** Pretends to upload in twenty steps and returns a storage path. */
    suspend fun upload(onProgress: (Float) -> Unit): String {
        // Reports 0.05, 0.10 and so on up to 1.0 at 120 ms intervals, about 2.4 s in all, then
        // returns a fixed path.
        for (i in 1..20) { delay(120); onProgress(i / 20f) }
        return "uploads/demo/clips-demo.mp4"
    }

    /** A frame of the reel at [atMs], cached as a JPEG; null if none can be read. */
    private fun poster(id: String, atMs: Long): File? = runCatching {
        // Cached by clip id, so a frame is extracted only once per id, and every later call reuses
        // the file.
        val out = File(context.cacheDir, "clips-demo-$id.jpg")
        if (out.exists()) return@runCatching out
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(video.absolutePath)
            // The time is given in microseconds, so atMs 2000 asks for 2 000 000.
            // OPTION_CLOSEST_SYNC returns the sync frame nearest that time.
            val frame = r.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return@runCatching null
            out.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 82, it) }
            out
        } finally {
            // The retriever is released even when the frame is missing or an error is thrown. The
            // outer runCatching then turns any exception into null.
            r.release()
        }
    }.getOrNull()

    companion object {
        const val TAG = "RentaroClips"

        // Marked volatile, so a value written on one thread is seen by reads on other threads.
        @Volatile
        var pick: String? = null

        /** When set, YouTube links are refused. */
        @Volatile
        var youtubeOff: Boolean = false

        @Volatile
        var pickSeconds: Int = 48 * 60

        /** The live instance. */
        @Volatile
        var active: ClipsDemo? = null
    }
}
