/*
 * Gathers the kestrel entries into one list, built on first read.
 */
package com.rentaro.render.captions.looks.kestrel.plumes

import com.rentaro.render.captions.looks.kestrel.KestrelEntry

val PLUMES: List<KestrelEntry> by lazy {
    listOf(K02, K03, K04, K05, K06, K07, K08, K09, K10)
}
