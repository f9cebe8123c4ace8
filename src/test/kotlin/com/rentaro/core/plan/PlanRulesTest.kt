/*
 * Tests UserCredits.fromRow and its usage meters, Meter.reading, and AiSpend's charging rules on
 * JSON parsed with kotlinx.serialization. Every row is read against one fixed instant, so plan
 * expiry and the 30-day meter windows give the same results on every run. row parses a JSON string
 * and builds UserCredits as of that instant.
 */
package com.rentaro.core.plan

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class PlanRulesTest {
    private val now = Instant.parse("2026-03-01T00:00:00Z").toEpochMilli()

    private fun row(json: String) = UserCredits.fromRow(Json.parseToJsonElement(json).jsonObject, now)

    @Test
    fun `an expired grant reads as free unless its subscription is active`() {
        // The grant expired a month before now with no subscription, so plan reads "free" while
        // rawPlan keeps "editor".
        val lapsed = row("""{"plan":"editor","plan_source":"month","plan_expires_at":"2026-02-01T00:00:00Z","wm_credits":"0"}""")
        assertEquals("free", lapsed.plan)
        assertEquals("editor", lapsed.rawPlan)
        assertFalse(lapsed.paid)
        assertFalse(lapsed.watermarkFree)
        // Same lapsed expiry, but an active subscription keeps the plan and its watermark-free
        // export.
        val renewing = row("""{"plan":"editor","plan_expires_at":"2026-02-01T00:00:00Z","rzp_subscription_id":"sub_1","sub_status":"active"}""")
        assertEquals("editor", renewing.plan)
        assertTrue(renewing.watermarkFree)
    }

    @Test
    fun `meters count down inside the 30-day window and refill after it`() {
        // The windows opened 9 days before now: speech has 120 − 100 = 20 s left and resets 30
        // days after its start. Export has 600 − 590.7 = 9.3 s left, which reads as 10 and tone
        // LOW. The export start written with a space is read as well.
        val live = row("""{"plan":"free","stt_seconds_used":100,"stt_window_start":"2026-02-20T00:00:00Z","export_seconds_used":590.7,"export_window_start":"2026-02-20 00:00:00"}""")
        val u = live.usage(now)
        assertEquals(20, u.sttSecondsLeft)
        assertEquals(120, u.sttLimitSeconds)
        assertEquals(Instant.parse("2026-03-22T00:00:00Z").toEpochMilli(), u.resetsAtMs)
        assertEquals(10, u.exportSecondsLeft)
        assertEquals(MeterTone.LOW, u.exportMeter!!.tone)
        assertEquals(1, u.aiSecondsLeft!! / 60)

        // These windows opened two months before now, so both meters read full again and export
        // has no reset time.
        val lapsed = row("""{"plan":"free","stt_seconds_used":120,"stt_window_start":"2026-01-01T00:00:00Z","export_seconds_used":600,"export_window_start":"2026-01-01T00:00:00Z"}""")
        val v = lapsed.usage(now)
        assertEquals(120, v.sttSecondsLeft)
        assertEquals(600, v.exportSecondsLeft)
        assertNull(v.exportResetsAtMs)

        // Paid plans export without a cap, so the export meter has no reading.
        val paid = row("""{"plan":"starter","export_seconds_used":99999}""").usage(now)
        assertNull(paid.exportSecondsLeft)
        assertNull(paid.exportMeter)
        // A negative amount left reads as EMPTY.
        assertEquals(MeterTone.EMPTY, Meter.reading(-5, 60)!!.tone)
        // 65 s shows as "1m 05s" out of 2 minutes.
        assertEquals("1m 05s / 2m", Meter.reading(65, 120)!!.label)
    }

    @Test
    fun `only an AI edit charges AI minutes`() {
        fun body(s: String) = Json.parseToJsonElement(s).jsonObject
        val ae = body("""{"captionStyle":"hormozi","segmentStyleOverrides":{"l1":"ae_soft_glow"},"subjectSplit":true,"templateSlots":{"beats":{"b":"1"}}}""")
        // An ae_ segment override, a beats slot table and subjectSplit true give these three
        // kinds, in this order.
        assertEquals(listOf(AiSpend.AIEDIT, AiSpend.BEATS, AiSpend.BEHIND), AiSpend.kindsOf(ae))
        // Here the full 42 s is charged as AI time.
        assertEquals(42, AiSpend.aiSeconds(42, ae))
        // A quoted "true" split is not a subject split, and an empty aiEdit block is absent.
        val plain = body("""{"captionStyle":"hormozi","subjectSplit":"true","aiEdit":{},"spatial":false}""")
        // A string "true", an empty aiEdit object and spatial false give no kinds, so nothing is
        // charged.
        assertEquals(emptyList<String>(), AiSpend.kindsOf(plain))
        assertEquals(0, AiSpend.aiSeconds(42, plain))
    }
}
