package com.rentaro.app.ui.academy

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.rentaro.app.data.Net
import okhttp3.Request

/**
 * Fetch a thumbnail through the app's OkHttp client and decode it at half
 * size; null on any failure.
 */
internal suspend fun loadThumbImage(url: String): ImageBitmap? = try {
    Net.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) null
        else {
            val bytes = resp.body.bytes()
            // inSampleSize 2 halves each side, so a 640×360 image decodes to 320×180. Undecodable
            // bytes give null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = 2 })?.asImageBitmap()
        }
    }
} catch (e: Throwable) { null }
