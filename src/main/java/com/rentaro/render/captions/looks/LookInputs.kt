package com.rentaro.render.captions.looks

import com.rentaro.render.captions.looks.contract.UserPhoto

/** Render-scoped inputs the looks read: an optional camera lookup and the
 *  user's photos. Held in a thread-local that a render installs around its
 *  work with [using]. */
object LookInputs {
    /**
     * Both fields default to null, meaning no camera lookup and no photos.
     */
    class Inputs(
        val camera: ((Int, Int) -> Any?)? = null,
        val photos: List<UserPhoto>? = null,
    )
    /**
     * Each thread sees only its own inputs, so work handed to another thread sees none.
     */
    private val current = ThreadLocal<Inputs>()

    /** Runs [block] with [inputs] installed, restoring the previous value after. */
    fun <T> using(inputs: Inputs?, block: () -> T): T {
        /**
         * The previous value is saved so nested calls restore the outer inputs.
         */
        val prev = current.get()
        current.set(inputs)
        /**
         * Restored even if the block throws. Passing null clears the inputs for the block.
         */
        try { return block() } finally { current.set(prev) }
    }

    /** The inputs installed on this thread, or null outside [using]. */
    fun now(): Inputs? = current.get()
}
