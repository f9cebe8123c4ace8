package com.rentaro.core.project

import com.rentaro.core.model.ProjectOrigin
import java.security.MessageDigest
import kotlin.math.floor

/**
 * Project ids, copy ids and titles, and the on-disk folder name of a project.
 *
 * A shared file's id is "f_<size>_<name>", with whitespace runs in the name replaced by `_`.
 * `lastModified` stays supported only to read legacy ids.
 */
object ProjectIds {
    const val COPY_ID_PREFIX = "copy_"

    // Whitespace as JavaScript's `\s` matches it.
    private val JS_SPACES = Regex("[\\s\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+")

    private fun cleanName(name: String): String = name.replace(JS_SPACES, "_")

    /** Identity of a shared FILE received at runtime (size + sanitized name). */
    fun fileSignature(name: String, size: Long): String = "f_${size}_${cleanName(name)}"

    /** Legacy signature that also folded in lastModified; matched when present. */
    fun legacyFileSignature(name: String, size: Long, lastModified: Long?): String =
        "f_${size}_${lastModified ?: 0L}_${cleanName(name)}"

    /**
     * Pick the id for an incoming shared file:
     * the canonical signature if already known, else a legacy id that matches, else any known
     * legacy id with the same size and name but another numeric timestamp, else the canonical one.
     */
    fun projectIdForFile(
        name: String,
        size: Long,
        knownIds: Iterable<String>,
        lastModified: Long? = null,
    ): String {
        val canonical = fileSignature(name, size)
        val known = knownIds.toSet()
        if (canonical in known) return canonical
        val legacy = legacyFileSignature(name, size, lastModified)
        if (legacy in known) return legacy

        val prefix = "f_${size}_"
        val suffix = "_${cleanName(name)}"
        for (id in known) {
            // The length check keeps the middle part non-empty when prefix and suffix would
            // overlap. For size 10 and name "a.mp4", "f_10_5_a.mp4" gives a middle of "5", which
            // is all digits, so it matches.
            if (id.startsWith(prefix) && id.endsWith(suffix) && id.length > prefix.length + suffix.length) {
                val mid = id.substring(prefix.length, id.length - suffix.length)
                if (mid.isNotEmpty() && mid.all { it in '0'..'9' }) return id
            }
        }
        return canonical
    }

    fun isCopyId(id: String): Boolean = id.startsWith(COPY_ID_PREFIX)

    /**
     * Mint a collision-proof, sortable copy id: base-36 ms timestamp + 4 random digits,
     * with a "-N" bump while the id is taken.
     */
    fun newCopyId(rootId: String, taken: Iterable<String>, now: Long = System.currentTimeMillis(), rand: () -> Double = { Math.random() }): String {
        val takenSet = taken.toSet()
        var bump = 0
        while (true) {
            // 36^4 = 1679616, so r is 0..1679615, which is at most four base-36 digits. padStart
            // keeps that part exactly four characters wide. A fresh random value is drawn on each
            // bump.
            val r = floor(rand() * 36.0 * 36.0 * 36.0 * 36.0).toLong()
            val id = COPY_ID_PREFIX + now.toString(36) + r.toString(36).padStart(4, '0') +
                (if (bump > 0) "-$bump" else "") + "_" + rootId
            if (id !in takenSet) return id
            bump += 1
        }
    }

    private val COPY_SUFFIX = Regex(" \\(copy(?: \\d+)?\\)$")

    /** First NEW copy of a project is plain "<title> (copy)"; additional copies renumber. */
    fun copyTitle(title: String, taken: Iterable<String>): String {
        // "A (copy 2)" strips to root "A" and becomes "A (copy)" if that title is free.
        var root = title.replace(COPY_SUFFIX, "")
        // A title that is only " (copy)" strips to blank, so the full title is kept as the root.
        if (root.isBlank()) root = title
        val takenS = taken.toSet()
        var n = 1
        while (true) {
            val t = if (n == 1) "$root (copy)" else "$root (copy $n)"
            if (t !in takenS) return t
            n++
        }
    }

    private val EDIT_SUFFIX = Regex(" \\(\\d+\\)$")

    /** An edited re-import becomes "Title (2)" — the smallest free number from 2 up. */
    fun nextEditTitle(title: String, taken: Iterable<String>): String {
        // Only an empty result falls back, as when the title is just " (3)".
        val root = title.replace(EDIT_SUFFIX, "").ifEmpty { title }
        val takenS = taken.toSet()
        var k = 2
        while (true) {
            val t = "$root ($k)"
            if (t !in takenS) return t
            k++
        }
    }

    /**
     * Decide what happens when the user opens a shared file that arrives already carrying an id.
     */
    data class Born(val id: String, val title: String, val copyOf: String? = null)

    fun newProjectFor(
        fileId: String,
        title: String,
        known: List<Pair<String, String>>, // (id, title)
        now: Long = System.currentTimeMillis(),
        rand: () -> Double = { Math.random() },
    ): Born {
        // The first arrival keeps the file id and its own title. Only a repeat gets a copy id, an
        // edit title and copyOf.
        if (known.none { it.first == fileId }) return Born(fileId, title)
        return Born(
            newCopyId(fileId, known.map { it.first }, now, rand),
            nextEditTitle(title, known.map { it.second }),
            copyOf = fileId,
        )
    }

    /** The video a project refers to: the original it was copied from, else the project itself. */
    fun videoRef(id: String, origin: ProjectOrigin): String =
        origin.copyOf?.takeIf { it.isNotEmpty() } ?: id

    /** Ids whose unlock codes apply to a project: its video ref and its aliases. */
    fun unlockRefs(id: String, origin: ProjectOrigin): List<String> =
        (listOf(videoRef(id, origin)) + origin.aliases)
            .filter { it.isNotEmpty() }
            .distinct()

    // ── Migration of phone-catalogue entries ──────────────────────────────────────────────
    // Each entry gets a file-signature alias built from its title and source size; an entry
    // titled as a copy also takes the unlock refs of the original with that title and size.

    data class Known(
        val id: String,
        val title: String,
        val origin: ProjectOrigin,
        /** Size of the shared source file, 0 if unknown; fills origin.fileSize when that is unset. */
        val sourceSize: Long,
        val sourceExt: String,
    )

    /** An unversioned id that is neither a file signature nor a copy id. */
    fun isPhoneLegacy(id: String, origin: ProjectOrigin): Boolean =
        origin.v == 0 && !id.startsWith("f_") && !isCopyId(id)

    /** id → repaired origin for every phone-legacy entry. */
    fun migrate(all: List<Known>): Map<String, ProjectOrigin> {
        val out = mutableMapOf<String, ProjectOrigin>()
        val rootRows = all.filter { isPhoneLegacy(it.id, it.origin) }

        // 1. Aliases from each entry's own stored title and source size.
        val aliasesByRoot = rootRows.associate { r ->
            val key = if (r.sourceSize > 0 && r.title.isNotBlank() && !COPY_SUFFIX.containsMatchIn(r.title))
                // The source file name is rebuilt as "<title>.<ext>". Copy-titled entries get no
                // key of their own here because step 2 gives them the original's refs.
                listOf(fileSignature("${r.title}.${r.sourceExt}", r.sourceSize)) else emptyList()
            r.id to (r.origin.aliases + key).distinct()
        }

        // 2. Entries titled as a copy also take the refs of their original.
        for (r in rootRows) {
            val aliases = (aliasesByRoot[r.id] ?: emptyList()).toMutableList()
            val base = r.title.replace(COPY_SUFFIX, "")
            if (base != r.title && base.isNotBlank()) {
                // This searches all entries, not only phone-legacy ones. sourceSize > 0 stops
                // entries with unknown size from matching each other.
                all.filter { it.id != r.id && it.title == base && it.sourceSize == r.sourceSize && it.sourceSize > 0 }
                    .forEach { f -> aliases += unlockRefs(f.id, f.origin); aliases += aliasesByRoot[f.id] ?: emptyList() }
            }
            out[r.id] = r.origin.copy(
                fileSize = if (r.origin.fileSize > 0) r.origin.fileSize else r.sourceSize,
                aliases = aliases.distinct().filter { it != r.id },
                v = 1,
            )
        }
        return out
    }

    /**
     * On-disk folder name for an id: the id itself when it is a safe single path segment,
     * otherwise "p_" plus the first 32 hex chars of its SHA-256.
     */
    fun folderName(id: String): String {
        val bytes = id.toByteArray(Charsets.UTF_8)
        val readable = id.isNotEmpty() && id != "." && id != ".." &&
            !id.startsWith(".") && bytes.size <= 120 && id.none { c -> c == '/' || c == '\\' || c == '\u0000' || c < ' ' }
        if (readable) return id
        // 32 hex chars keep 128 bits of the digest. The "p_" prefix never starts with a dot.
        return "p_" + MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }.take(32)
    }
}
