package com.rentaro.media.stt

/** One file part of a multipart request. */
class FormFile(
    val field: String,
    val fileName: String,
    val bytes: ByteArray,
    val contentType: String = "audio/wav",
)
