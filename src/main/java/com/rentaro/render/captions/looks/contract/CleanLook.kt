package com.rentaro.render.captions.looks.contract

/** One caption look. */
interface CleanLook {
    /** The look's name. */
    val name: String

    /** The code a look is picked by. */
    val code: String

    /** Which face styles this look wears. */
    val family: String

    /** Which engines the look needs to draw. */
    val engine: String

    /** Its own palette. */
    val colours: LookColours

    /** The look's frame at time [t]. */
    fun draw(input: DrawInput, t: Double): LookFrame

    /** Whether it draws through the engine's behind. */
    val usesBehind: Boolean

    /** Whether it uses photos. */
    val usesPhotos: Boolean get() = false

    /** Whether it uses the camera block. */
    val usesCamera: Boolean get() = false

    /** The on-screen groups; `null` when the look names none. */
    fun groups(input: DrawInput): List<ShownGroup>? = null

    /** The fonts it needs. */
    val fonts: List<FontNeed>
}
