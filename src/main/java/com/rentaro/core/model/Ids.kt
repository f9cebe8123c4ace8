package com.rentaro.core.model

/** Short ids: `<prefix>_<base36 time><base36 random+counter>`, at most 26 chars. */
object Ids {
    private var n = 0
    fun make(prefix: String): String {
        // Wraps at 1296, which is 36 squared.
        n = (n + 1) % 1296
        return ("${prefix}_" + (System.currentTimeMillis().toString(36)) +
            (((Math.random() * 1_000_000_000).toLong() + n).toString(36))).take(26)
    }
}
