/*
 * Holds one integer constant that, being private, only this file can read.
 */
package com.rentaro.app.ui.editor.preview

private const val PREVIEW_SHORT = 720
