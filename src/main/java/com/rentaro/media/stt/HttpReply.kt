package com.rentaro.media.stt

/** An HTTP reply: status code plus the body text. */
class HttpReply(
    val status: Int,
    val body: String,
) {
    /**
     * Any 2xx counts as success, including 204; redirects do not.
     */
    val ok: Boolean get() = status in 200..299
}
