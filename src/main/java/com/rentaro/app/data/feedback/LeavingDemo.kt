/*
 * Keeps a shared demo switch and a concurrent list of sent strings, and builds a fixed sample
 * leaving request.
 */
package com.rentaro.app.data.feedback

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

/**
 * "탈퇴하기" 화면 검증용 데모 토글.
 * 기본값은 false 이다.
 */
object LeavingDemo {
    @Volatile var on: Boolean = false
    val sent: CopyOnWriteArrayList<String> = CopyOnWriteArrayList<String>()

    fun sample(): LeavingStore.Ask {
        // Instant.toString gives ISO-8601 UTC text for a moment three days before the call.
        val joined = Instant.now().minus(Duration.ofDays(3)).toString() // 약 1개월 미만
        return LeavingStore.Ask(
            "00000000-0000-4000-8000-000000000001",
            "starter_month",
            joined,
            2,
        )
    }
}
