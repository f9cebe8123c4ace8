package com.rentaro.render.captions.looks.contract

// A group's shown window: the ids in the group and the times it opens and closes.
data class ShownGroup(val ids: List<String>, val open: Double, val close: Double)
