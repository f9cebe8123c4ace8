/*
 * A photo with a required id and src; width and height may be null.
 */
package com.rentaro.render.captions.looks.contract

data class UserPhoto(
    val id: String,
    val src: String,
    val width: Int? = null,
    val height: Int? = null,
)
