package com.rentaro.render.captions.looks.kit

/**
 * Platform safe area as the normalized (0..1) edges of the region a caption may occupy:
 * left and right are x positions, top and bottom are y positions.
 * SO - a caption must stay between left and right AND between top and bottom.
 */
data class SafeArea(val left: Double, val top: Double, val right: Double, val bottom: Double)
