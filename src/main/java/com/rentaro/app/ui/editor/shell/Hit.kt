/*
 * Defines a closed set of ten variants, several carrying an id, key or index, and the grip
 * variants add a start flag; because Hit is sealed, a when over it can cover every case.
 */
package com.rentaro.app.ui.editor.shell

sealed interface Hit {
    data object Plus : Hit
    data class Block(val index: Int) : Hit
    data class KfMark(val clipId: String, val t: Long) : Hit
    data class Clip(val id: String) : Hit
    data class ClipGrip(val id: String, val start: Boolean) : Hit
    data class Layer(val key: String) : Hit
    data class LayerGrip(val key: String, val start: Boolean) : Hit
    data class Sound(val id: String) : Hit
    data class Grip(val index: Int, val start: Boolean) : Hit
    data object Empty : Hit
}
