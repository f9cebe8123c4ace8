package com.rentaro.app.ui.editor

/** What the track inspector shows: one timeline item by id, or the asset list. */
interface Inspector {
    data class Clip(val id: String) : Inspector
    data class Overlay(val id: String) : Inspector
    data class Audio(val id: String) : Inspector
    data class Adjustment(val id: String) : Inspector
    data object Asset : Inspector
}
