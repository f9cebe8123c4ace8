package com.rentaro.core.clips

import java.net.URLDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.RegexOption

/** Checks a pasted video link before it is sent: only http(s), no name and password in it,
 * no private or local hosts, and either a known source (YouTube, Google Drive, Dropbox,
 * OneDrive) or a link straight to a video file. The phone only sends the cleaned link. */
object ClipLinks {
    private const val LINK_MAX = 2000
    const val WHERE = "Paste a YouTube, Google Drive, Dropbox or OneDrive link, or a link " +
        "straight to a video file (.mp4, .mov)."
    /** Whether YouTube links are taken; when false, [usable] answers them with [YOUTUBE_BLOCKED]. */
    const val YOUTUBE_LINKS_WORK = true

    /** How a link was recognised, for the screen to say what it took in. */
    enum class Kind(val label: String) {
        YOUTUBE("YouTube video"),
        DRIVE("Google Drive video"),
        DROPBOX("Dropbox video"),
        ONEDRIVE("OneDrive video"),
        DIRECT("Video by link"),
    }

    sealed class Result {
        /** [url] is the cleaned link to submit. */
        data class Ok(val url: String, val kind: Kind) : Result() {
            val label: String get() = kind.label
        }
        data class Bad(val error: String) : Result()
    }

    private val VIDEO_PATH = Regex("", RegexOption.IGNORE_CASE)
    private val YT_ID = Regex("")
    private val DRIVE_ID = Regex("")
    private val SCHEME = Regex("", RegexOption.IGNORE_CASE)

    /** [parse], with YouTube links refused while they cannot work. */
    fun usable(raw: String?): Result {
        val result = parse(raw)
        if (result is Result.Ok && result.kind == Kind.YOUTUBE && !YOUTUBE_LINKS_WORK) {
            return Result.Bad(YOUTUBE_BLOCKED)
        }
        return result
    }

    /** [raw] answers with a clean video address, or says kindly why not. */
    fun parse(raw: String?): Result {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return Result.Bad(WHERE)
        if (text.length > LINK_MAX) return Result.Bad("That link is too long.")
        // Without a scheme, https:// is assumed.
        val withScheme = if (SCHEME.containsMatchIn(text)) text else "https://$text"
        val uri = runCatching { java.net.URI(withScheme.replace(" ", "%20")) }.getOrNull()
            ?: return Result.Bad(WHERE)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return Result.Bad(WHERE)
        // Links with a name and password in them are refused.
        if (!uri.rawUserInfo.isNullOrEmpty()) return Result.Bad("Paste the link without a name and password in it.")
        val host = uri.host?.lowercase() ?: return Result.Bad(WHERE)
        if (privateHost(host)) return Result.Bad(WHERE)
        val path = uri.rawPath.orEmpty()

        if (isHost(host, "youtube.com", "", "youtube-nocookie.com")) {
            val id = when {
                host == "" || host.endsWith("") -> path.split(*charArrayOf()).getOrNull(1)
                path == "/watch" -> param(uri.rawQuery, "")
                else -> Regex("""^/(?:shorts|live|embed|v)/([^/?#]+)""").find(path)?.groupValues?.get(1)
            }
            // A channel or playlist link is not one video; asking for one is better than guessing.
            if (id == null || !YT_ID.matches(id)) return Result.Bad("Paste the link of one YouTube video (not a channel or a playlist).")
            return Result.Ok("https://www.youtube.com/watch?v=$id", Kind.YOUTUBE)
        }
        if (host == "docs.google.com" || host == "drive.google.com" || host == "drive.usercontent.google.com") {
            val id = Regex("""/file/d/([^/?#]+)""").find(path)?.groupValues?.get(1)
                ?: param(uri.rawQuery, "")
            if (id == null || !DRIVE_ID.matches(id)) return Result.Bad("Paste the share link of one Google Drive video (not a folder).")
            return Result.Ok("https://drive.google.com/file/d/$id/view", Kind.DRIVE)
        }
        val cleaned = normalised(uri, scheme, host)
        if (isHost(host, "dropbox.com", "dropboxusercontent.com")) {
            if (Regex("""^/(home|sh/)""").containsMatchIn(path)) {
                return Result.Bad("Paste the share link of one Dropbox video (not a folder).")
            }
            return Result.Ok(cleaned, Kind.DROPBOX)
        }
        if (isHost(host, "", "onedrive.live.com") || Regex("""(^|\.)sharepoint\.com$""").containsMatchIn(host)) {
            return Result.Ok(cleaned, Kind.ONEDRIVE)
        }
        if (scheme == "https" && VIDEO_PATH.containsMatchIn(path)) {
            return Result.Ok(cleaned, Kind.DIRECT)
        }
        return Result.Bad(WHERE)
    }

    /** A link aimed at this device, this network, or a machine of one's own. */
    private fun privateHost(rawHost: String): Boolean {
        val h = rawHost.lowercase().removePrefix("[").removeSuffix("]")
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local") ||
            h.endsWith(".internal")
        ) return true
        if (Regex("").matches(h)) return true
        if (h.contains(':') || !h.contains('.')) return true
        return false
    }

    private fun isHost(host: String, vararg names: String): Boolean =
        names.any { host == it || host.endsWith(".$it") }

    /** A query parameter's value, decoded once, or null. A value that cannot be decoded is
     * skipped and a later pair of the same name may still answer. */
    private fun param(query: String?, name: String): String? {
        if (query == null) return null
        for (pair in query.split(*charArrayOf())) {
            val key = pair.substringBefore('=')
            if (key == name) {
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                runCatching { URLDecoder.decode(value, "UTF-8") }.getOrNull()?.let { return it }
            }
        }
        return null
    }

    /** Scheme and host as given, the port when one was written, user information dropped; the
     * rest (path, query, fragment) kept exactly as pasted, with "/" for an empty path. */
    private fun normalised(u: java.net.URI, scheme: String, host: String): String {
        val port = if (u.port >= 0) ":${u.port}" else ""
        val path = u.rawPath.takeUnless { it.isNullOrEmpty() }?.let { it } ?: "/"
        val query = u.rawQuery?.let { "?$it" }.orEmpty()
        val fragment = u.rawFragment?.let { "#$it" }.orEmpty()
        return "$scheme://$host$port$path$query$fragment"
    }

    /** Whether the server in [listAnswer] says it takes links; when it does not say so, whether
     * any of [jobs] already came by link. */
    fun serverTakesLinks(listAnswer: JsonObject?, jobs: List<ClipJob>): Boolean {
        val advertised = (listAnswer?.get("features") as? JsonObject)?.get("link") as? JsonPrimitive
        return if (advertised?.content == "true") true else jobs.any { it.byLink }
    }

    /** What goes in the warning about YouTube links. */
    const val YOUTUBE_BLOCKED =
        "YouTube links do not work yet: YouTube stops our servers from reading videos. For " +
            "a video on your channel, open YouTube Studio, go to Content, press the three " +
            "dots next to the video, choose Download, and drop the file here. Google Drive, " +
            "Dropbox and OneDrive links work."
}
