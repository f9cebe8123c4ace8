package com.rentaro.app.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/** The process's shared HTTP client and JSON settings. */
object Net {
    /** Built on first use, with the JVM's trust settings of that moment. */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Lenient: servers add fields over time, and some send numbers as strings. */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
}
