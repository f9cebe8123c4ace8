package com.rentaro.render.captions.looks.kestrel

import android.app.Application
import android.graphics.RectF
import com.rentaro.render.captions.looks.kit.cased
import com.rentaro.render.captions.looks.kit.readControls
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
class KestrelLookTest {
    @Test fun wordsLandOnTheirLines() {
        val shot = shoot("Iron", 1_100_000L)
        val input = shot.layer.input
        val p = KESTREL_PLUMAGES.getValue("K01")
        val scene = sceneAt(tellScenes(input, directionsFor(input), 6), 1.1)!!
        val c = readControls(input, KESTREL_LOOKS.getValue("K01").colours!!)
        val lay = layScene(input, p, scene, c, p.head.face, p.tail.face) { cased(it, c.casing) }
        val band = lay.band!!
        val lines = listOf(lay.lead!!, band.line).map { l ->
            RectF(l.x.toFloat(), (l.base - l.px).toFloat(), (l.x + l.w).toFloat(), (l.base + l.px * 0.3).toFloat())
        }
        for (r in lines) assertTrue("no ink at $r", shot.inkIn(r) > 100)
        // The band's wash runs the frame's width, tilted about its centre; nothing lies above or below it.
        val tilt = (Math.abs(Math.sin(Math.toRadians(band.tiltDeg))) * 540 / 2).toFloat()
        val span = RectF(0f, lines[0].top - tilt, 540f, (band.cy + band.thick / 2).toFloat() + tilt)
        assertTrue("ink off the scene", shot.inkOutside(listOf(span)) == 0)
    }
}
