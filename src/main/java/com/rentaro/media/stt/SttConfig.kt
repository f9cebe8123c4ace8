package com.rentaro.media.stt

/** Endpoints, limits and timeouts of the speech pipeline. */
data class SttConfig(
    /** Base URL of the backend project; calls under it also carry [anonKey]. */
    val supabaseUrl: String = "https://project-ref.supabase.example",
    val anonKey: String = "anon",
    val sttUrl: String = "$supabaseUrl/functions/v1/sarvam-stt",
    val alignUrl: String = "$supabaseUrl/functions/v1/align",
    val scribeUrl: String = "$supabaseUrl/functions/v1/scribe",
    val translateUrl: String = "https://functions.example/functions/v1/sarvam-translate",
    val siteTranslateUrl: String = "https://translate-service.example/api/translate",
    /** Seconds of audio per transcription request. */
    val chunkSeconds: Int = 28,
    /** Chunk requests in flight at once. */
    val concurrency: Int = 3,
    /** Alignment windows in flight at once. */
    val alignConcurrency: Int = 2,
    /** Tries per chunk request (the first one included). */
    val maxAttempts: Int = 3,
    /** How many windows of one run may escalate to Scribe. */
    val maxScribeWindows: Int = 4,
    val sttTimeoutMs: Long = 90_000,
    val alignTimeoutMs: Long = 60_000,
    val translateTimeoutMs: Long = 30_000,
    /** Learned caption lead (ms) added to every word's timing. */
    val leadBiasMs: Int = 0,
)
