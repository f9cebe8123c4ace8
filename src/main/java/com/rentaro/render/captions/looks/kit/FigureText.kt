package com.rentaro.render.captions.looks.kit

/** A finished number cell: the number as one string with lead and tail text around it. */
data class FigureText(
    val lead: String,
    val number: String,
    val tail: String,
)
