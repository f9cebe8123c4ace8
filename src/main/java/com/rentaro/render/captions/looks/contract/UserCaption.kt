/*
 * Pairs a list of ids with an own flag and optional line style.
 */
package com.rentaro.render.captions.looks.contract

data class UserCaption(
    val ids: List<String>,
    val own: Boolean,
    val style: LineOverride? = null,
)
