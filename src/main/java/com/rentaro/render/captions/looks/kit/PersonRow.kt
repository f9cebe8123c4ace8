package com.rentaro.render.captions.looks.kit

/** One row of the person's silhouette. */
public data class PersonRow(
    /** the row's height, as a 0-1 fraction of the frame. */
    val y: Double,
    /** the subject's left edge on this row, 0-1. */
    val left: Double,
    /** the subject's right edge on this row, 0-1. */
    val right: Double,
)
