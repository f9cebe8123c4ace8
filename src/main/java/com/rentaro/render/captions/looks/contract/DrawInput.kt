package com.rentaro.render.captions.looks.contract

import java.util.concurrent.ConcurrentHashMap

/**
 * Everything a look draws from for one frame.
 *
 * [person] is the resolved [PersonSnap] for the current frame (or null); [personAt] lets a look
 * sample the subject at another time.
 */
class DrawInput(
    val words: List<CleanWord>,
    val captions: List<UserCaption>? = null,
    val lang: String? = null,
    val dress: TemplateDress = TemplateDress(),
    /** The resolved person for this frame, or null when there is none. */
    val person: PersonSnap? = null,
    /** Resolves the subject at an arbitrary time; null when not available. */
    val personAt: ((Double) -> PersonSnap)? = null,
    val photos: List<UserPhoto>? = null,
    val saved: Any? = null,
    val camera: Any? = null,
    val plan: Any? = null,
    val frame: FrameInfo,
    val seed: String? = null,
    val lite: Boolean = false,
    /** Per-frame memo, shared by reference across [withPerson] copies. */
    val memo: MutableMap<String, Any> = ConcurrentHashMap(),
) {

    /** A copy carrying another subject snapshot (everything else is shared). */
    fun withPerson(p: PersonSnap?): DrawInput = DrawInput(
        words = words, captions = captions, lang = lang, dress = dress,
        person = p, personAt = personAt,
        photos = photos, saved = saved, camera = camera, plan = plan,
        frame = frame, seed = seed, lite = lite, memo = memo,
    )

    /** Runs [make] once per [key], caching its (non-null) result in the memo. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> memoised(key: String, make: () -> T?): T? {
        (memo[key] as? T)?.let { return it }
        // A null result is never stored, so a key whose maker yields null calls [make] again on
        // every later lookup; this also keeps nulls out of the default ConcurrentHashMap, which
        // rejects them. Because [withPerson] copies share this memo, a value cached through one
        // copy is returned to all.
        return make()?.also { memo[key] = it }
    }
}
