package com.rentaro.media.stt

import com.rentaro.core.model.Transcript

/** The outcome of one pipeline run: the transcript plus what the run went through. */
class SttReport(
    val transcript: Transcript,
    /** The language code the service detected, if any chunk reported one. */
    val detectedLanguage: String?,
    /** Ids of the words whose timing is not trusted. */
    val lowConfidenceIds: Set<String>,
    /** The rung that placed each alignment window ("align", "scribe", "stt", "vad", ...). */
    val windowSources: List<String>,
    /** Some windows fell back to VAD placement because the alignment provider was out. */
    val vadWindowsServiceOutage: Boolean,
    val failedChunks: List<Int>,
    val totalChunks: Int,
    val durationMs: Long,
    /** The merged transcript text, before any script conversion. */
    val transcriptText: String,
    /** The words were converted to another script through the translate service. */
    val convertedFromHinglish: Boolean,
)
