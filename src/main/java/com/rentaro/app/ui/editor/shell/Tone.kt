/*
 * Defines the three tone values: normal, danger and warning.
 */
package com.rentaro.app.ui.editor.shell

enum class Tone { NORMAL, DANGER, WARN }
