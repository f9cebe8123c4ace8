/*
 * Holds one picked item's uri, name, size, optional duration, type and optional link.
 */
package com.rentaro.app.ui.clips

import android.net.Uri

internal class Picked(
  val uri: Uri,
  val name: String,
  val size: Long,
  val seconds: Double?,
  val type: String,
  val link: String? = null,
)
