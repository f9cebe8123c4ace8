package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord

// A Kestrel look's directions: how to show the words.
interface KestrelDirections {
    val key: String
    val spots: List<List<String>>
    fun bigFor(words: List<CleanWord>): List<String>?
    fun extrasFor(words: List<CleanWord>, index: Int): ExtrasForResult
}
