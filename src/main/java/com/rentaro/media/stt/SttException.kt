package com.rentaro.media.stt

/** A transcription failure of a known [kind]; [message] is shown to the user. */
class SttException(
    val kind: Kind,
    message: String,
    /** Seconds left on the plan, when the server reported them with a quota refusal. */
    val remainingSeconds: Int? = null,
) : Exception(message) {
    enum class Kind { NO_SPEECH, QUOTA, BLOCKED, AUTH, BUSY, NETWORK, OTHER }
}
