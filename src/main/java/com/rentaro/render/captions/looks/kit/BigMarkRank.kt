package com.rentaro.render.captions.looks.kit

/** A candidate source word for the big treatment, with its rank. */
internal class BigMarkRank(
    val source: String,
    val rank: Double,
)
