package com.rentaro.render.gpu

/** Process-wide switch for the fast plane path. */
object PlaneSpeed {
    /**
     * Volatile so a change from one thread is seen by readers on any other.
     */
    @Volatile var fast = true
}
