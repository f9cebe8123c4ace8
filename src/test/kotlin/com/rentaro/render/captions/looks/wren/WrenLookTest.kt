package com.rentaro.render.captions.looks.wren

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
class WrenLookTest {
    @Test fun wordsLandInTheirStack() {
        val shot = shoot("Lantern", 1_100_000L)
        val input = shot.layer.input
        val theme = THEMES.getValue("W01")
        val plan = planTalk(input, PlanOptions(theme.plainGrouping, theme.rhythm))
        val pp = plan.paras.single()
        val fr = frameOf(540.0, 960.0, input.frame.video)
        val stacks = layoutParagraph(pp, LayoutCtx(input, theme, resolveStyle(theme, input.dress), fr, "w1", plan.saved.small))
        val s = stacks.single()
        // The stack is turned by its angle about its centre: its corners move by up to half its width times sin(angle).
        val lean = (Math.abs(Math.sin(Math.toRadians(s.angle))) * s.width / 2).toFloat()
        val box = RectF((s.cx - s.width / 2).toFloat(), s.top.toFloat(), (s.cx + s.width / 2).toFloat(), (s.top + s.height).toFloat())
        assertTrue("no ink in the stack", shot.inkIn(box) > shot.ink() * 0.9)
        assertTrue("ink off the stack", shot.inkOutside(listOf(RectF(box.left, box.top - lean, box.right, box.bottom + lean))) == 0)
    }
}
