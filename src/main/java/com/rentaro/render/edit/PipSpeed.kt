package com.rentaro.render.edit

/**
 * Runtime switches for render-path speedups; each defaults on.
 */
object PipSpeed {
  /**
   * Volatile, so a flip from any thread is seen by others.
   */
  @Volatile var boxOnly: Boolean = true

  @Volatile var inline: Boolean = true

  @Volatile var ahead: Boolean = true

  @Volatile var media3Copy: Boolean = true

  @Volatile var gate: Boolean = true
}
