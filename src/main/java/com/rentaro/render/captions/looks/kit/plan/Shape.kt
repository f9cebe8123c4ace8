package com.rentaro.render.captions.looks.kit.plan

/** The shared contract version. */
const val PLAN_VERSION: Int = 1

/** The shared icon vocabulary. */
val PLAN_ICONS: List<String> = listOf(
    "home", "building", "key", "bed",
    "bath", "sofa", "kitchen", "balcony", "sun", "tree", "car", "train",
    "school", "hospital", "shop", "pin", "calendar", "rupee", "dollar", "chart-up",
    "chart-down", "percent", "ruler", "water", "lift", "shield", "star", "handshake",
)

/** The shared photo places. */
val PHOTO_PLACES: List<String> = listOf("left", "right", "behind-left", "behind-right")
