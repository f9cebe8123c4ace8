package com.rentaro.app.ui.clips

import android.content.Context
import android.net.Uri

/** Describe one selected URI; null when describing it fails. */
internal suspend fun describePicked(context: Context, uri: Uri, demoSeconds: Double?): Picked? =
    runCatching { describe(context, uri, demoSeconds) }.getOrNull()
