package com.rentaro.render.captions.looks.kit

/** A person with its safe area and rooms. */
data class StageForResult(
    val person: PersonFrame,
    val safe: SafeArea,
    val rooms: List<Room>,
)
