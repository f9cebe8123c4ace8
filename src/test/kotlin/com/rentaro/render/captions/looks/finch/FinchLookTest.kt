package com.rentaro.render.captions.looks.finch

import android.app.Application
import android.graphics.RectF
import com.rentaro.render.captions.looks.shoot
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class FinchLookTest {
    @Test fun wordsLandOnTheirRows() {
        val shot = shoot("Atrium", 1_100_000L)
        val plan = cachedPlan(THEMES.getValue("F01"), shot.layer.input)
        val boxes = visibleBeats(plan, 1.1, false).flatMap { bp ->
            bp.place.rows.flatMap { row -> row.words.map { pw ->
                val p = pointAt(row.path, pw.at)
                RectF((p.x - pw.width / 2 - pw.px / 2).toFloat(), (p.y - pw.px * 1.3).toFloat(),
                    (p.x + pw.width / 2 + pw.px / 2).toFloat(), (p.y + pw.px * 0.6).toFloat())
            } }
        }
        assertTrue(boxes.size == 3)
        for (b in boxes) assertTrue("no ink at $b", shot.inkIn(b) > 200)
        assertTrue("ink off the rows", shot.inkOutside(boxes) < shot.ink() / 50)
    }
}
