/*
 * Pairs a list of BeatFrame values with one Dress value.
 */
package com.rentaro.render.captions.looks.lark

data class LarkFrame(val beats: List<BeatFrame>,
                     val dress: Dress)
