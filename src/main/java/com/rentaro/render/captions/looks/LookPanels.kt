package com.rentaro.render.captions.looks

/**
 * Look id tables for the caption grader: the camera looks, the song looks that sit behind the
 * subject, and lookups against [LookCatalogue] for looks that resolve to a rebuilt code.
 */
object LookPanels {

    /** Look ids the grader renders on camera frames. */
    val CAMERA: Set<String> = setOf(
        "look_oriel", "look_lantern", "look_atrium", "look_oculus", "look_fanlight", "look_clerestory",
        "look_tread", "look_parquet", "look_terrazzo", "look_mural", "look_gazebo", "look_eave",
        "look_tile", "look_thatch", "look_dome", "look_stucco", "look_shingle", "look_lath",
    )

    /** Song looks whose cut motion blends as a still behind the subject. */
    val SONG_BEHIND: Set<String> = setOf("song_behind", "song_pastel")

    /**
     * True when [id] renders on camera frames: one of the [CAMERA] ids, or a retired look whose
     * clean rebuild uses the camera.
     */
    fun camera(id: String): Boolean =
        id in CAMERA || LookCatalogue.RETIRED.any { it.id == id } &&
            LookCatalogue.codeOf(id)?.let { AllLooks.cleanLookFor(it) }?.usesCamera == true

    /** True when [id] takes the soft motion-blur presentation, i.e. it resolves to a rebuilt look code. */
    fun motionBlur(id: String): Boolean = LookCatalogue.codeOf(id) != null

    /** True when [id] is a song look whose cut motion blends as a still behind the subject. */
    fun songBehind(id: String): Boolean = id in SONG_BEHIND

    /** True when [id] resolves to a rebuilt look code. */
    fun rebuilt(id: String): Boolean = LookCatalogue.codeOf(id) != null
}
