/*
 * Turns an image URL into a Compose ImageBitmap with one blocking HTTP call, run on the IO
 * dispatcher so a calling coroutine never blocks the main thread.
 */
package com.rentaro.app.ui.common

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rentaro.app.data.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Downloads an avatar image off the main thread → ImageBitmap, or null on any failure. */
suspend fun loadAvatarBitmap(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        // use closes the response on both branches, including after the body is read.
        Net.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) {
                val bytes = resp.body.bytes()
                // decodeByteArray yields null for bytes it cannot decode, and ?. keeps that null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } else {
                null
            }
        }
    }.getOrNull()
}
