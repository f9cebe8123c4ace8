/*
 * Holds global AI-pass speed switches in volatile fields, so a write on one thread is seen by
 * later reads on other threads.
 */
package com.rentaro.render.ai

/** Runtime switches for the AI pass speed options. */
object AiSpeed {
    @Volatile var diag = 0

    @Volatile var maskHalf = false

    @Volatile var masksTogether = true

    @Volatile var masksTwoPasses = false

    @Volatile var maskReuse = false

    @Volatile var rtMerged = true

    @Volatile var rtApprox = false

    @Volatile var rtMaskNs = true

    @Volatile var rtHalf = true

    @Volatile var maskReusePx = 0.25f

    @Volatile var passTimes = false
}
