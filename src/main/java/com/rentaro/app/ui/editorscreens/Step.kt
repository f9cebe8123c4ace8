/*
 * One tour step: an anchor name, title and description as strings.
 */
package com.rentaro.app.ui.editorscreens

internal class Step(val anchor: String, val title: String, val description: String)
