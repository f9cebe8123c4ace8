/*
 * Holds an sfx entry with fileAtMs and hitMs; unlike SfxInstance, it is not marked Serializable.
 */
package com.rentaro.core.model

data class SfxPlaced(
    val id: String,
    val sfxId: String,
    val fileAtMs: Long,
    val hitMs: Long,
    val durMs: Long?,
    val gain: Float,
)
