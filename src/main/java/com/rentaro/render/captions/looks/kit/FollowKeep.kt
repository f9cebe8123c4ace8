package com.rentaro.render.captions.looks.kit

/**
 * An element to keep out of. `rect` is an optional second outline;
 * `margin` is an optional clearance.
 */
data class FollowKeep(
    val box: PxBox,
    val rect: PxBox? = null,
    val margin: Double? = null
)
