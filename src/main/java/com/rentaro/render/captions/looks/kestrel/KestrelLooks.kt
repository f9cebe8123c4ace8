package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanLook

// The Kestrel looks, named by key.
object KestrelLooks {

    /** All Kestrel looks, keyed by look key. */
    val LOOKS: Map<String, CleanLook> get() = KESTREL_LOOKS
}
