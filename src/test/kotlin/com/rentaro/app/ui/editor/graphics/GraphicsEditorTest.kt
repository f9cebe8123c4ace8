package com.rentaro.app.ui.editor.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.app.ui.editor.Tool
import com.rentaro.app.ui.editor.sheets.ElementsSheet
import com.rentaro.core.model.AnimRef
import com.rentaro.core.model.GraphicsBox
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.Project
import com.rentaro.render.graphics.GraphicsLayer
import com.rentaro.render.graphics.TemplateMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GraphicsEditorTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain
    private val rule get() = editor.compose
    private val server = StandInServer.start()

    /** A lower third as the template host describes one: 3 s long, placed low and 60% wide. */
    private val lowerThird = TemplateMeta("lower_third", "Lower third", "text", 1000, 300, true, false, 3000,
        50f, 80f, 60f, emptyList(), emptyList(), emptyList())

    private fun controller(p: Project = editor.project()) =
        EditorController(editor.graph, p, CoroutineScope(SupervisorJob() + Dispatchers.Main), editor.app)

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(10)
        }
    }

    @Test fun aTemplateIsLaidOutOnTheProjectAndOpensItsStyle() {
        val ctl = controller()
        ctl.openTool = Tool.ELEMENTS
        rule.setContent { ElementsSheet(ctl) }
        val ge = ctl.graphics
        // As the library route does once the template's description is in: planned at the playhead,
        // fitted into the one-second take and nudged clear of the captions, added and selected.
        ctl.positionMs = 400
        val g = ge.plan(lowerThird, mapOf("title" to JsonPrimitive("Hello")))
        assertEquals(listOf(0L, 1000L), listOf(g.startMs, g.durationMs))
        assertEquals(GraphicsBox(50f, 74.4375f, 60f), g.box)
        ctl.edit { it.copy(graphics = it.graphics + g) }
        ge.select(g.id)
        assertEquals(Tool.STYLE, ctl.openTool)
        // A second one over the same time goes on the next layer up.
        assertEquals(1, ge.plan(lowerThird, emptyMap()).z)
        ge.done()
        assertEquals(Tool.ELEMENTS, ctl.openTool)
        assertEquals(listOf("Hello"), ctl.project.graphics.map { it.params.getValue("title").content })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPlaceholderFromTheCatalogueIsAddedAtThePlayheadAndDrawn() {
        val ctl = controller(editor.project().copy(durationMs = 10_000))
        rule.setContent { ElementsSheet(ctl) }
        // The Elements tab lists the catalogue's label; its tile loads its pack from the graphics
        // site. A tap plans it at the playhead in the look's colours; it is drawn as its solid
        // shape with its text.
        ctl.positionMs = 2000
        waitFor { ctl.graphics.engine.isLoaded("plain_label") }
        rule.onNodeWithText("Plain label").performClick()
        waitFor { ctl.project.graphics.isNotEmpty() }
        val g = ctl.project.graphics.single()
        assertEquals(listOf("plain_label", 2000L, 2500L), listOf(g.templateId, g.startMs, g.durationMs))
        val box = Color.parseColor(g.params["box"]?.content ?: "#DC2626")
        val bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        GraphicsLayer(editor.app, ctl.project.graphics, 360, 640, ahead = false).draw(Canvas(bmp), 3_000_000L)
        // The shape spans the middle 40% of its square frame; its text sits in the middle.
        val fw = 360 * g.box.widthPercent / 100
        val cx = (360 * g.box.xPercent / 100).toInt()
        val cy = 640 * g.box.yPercent / 100
        assertEquals(box, bmp.getPixel(cx, (cy - fw * 0.18f).toInt()))
        assertEquals(0, bmp.getPixel(cx, (cy - fw * 0.3f).toInt()))
        assertEquals(true, (-fw.toInt() / 4..fw.toInt() / 4).any { bmp.getPixel(cx + it, cy.toInt()) != box })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addGraphicsForMyVideoPlacesADesignOnTheTalksWords() {
        val ctl = controller(editor.project().copy(durationMs = 10_000))
        rule.setContent { ElementsSheet(ctl) }
        // The talk's moments (one a sentence) are placed on its words and designed; the first,
        // "Hello there friends." (0-420 ms), gets the plan's design, filled with its words.
        rule.onNodeWithText("Add graphics for my video").performClick()
        waitFor { ctl.project.graphics.isNotEmpty() }
        val g = ctl.project.graphics.single()
        assertEquals(listOf("plain_lower", 0L, "Hello there friends."), listOf(g.templateId, g.startMs, g.params["name"]?.content))
        val bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        GraphicsLayer(editor.app, ctl.project.graphics, 360, 640, ahead = false).draw(Canvas(bmp), 1_500_000L)
        // Drawn: its name box spans 55-80% down its square frame.
        val fw = 360 * g.box.widthPercent / 100
        assertEquals(Color.parseColor(g.params["box"]?.content ?: "#111827"),
            bmp.getPixel((360 * g.box.xPercent / 100).toInt(), (640 * g.box.yPercent / 100 + fw * 0.07f).toInt()))
    }

    @Test fun aTemplateThatCannotBeLoadedIsNotAdded() {
        val ctl = controller()
        rule.setContent { ElementsSheet(ctl) }
        // A library tile's tap, for a template whose pack never came.
        ctl.graphics.addFromLibrary("lower_third")
        waitFor { !ctl.graphics.busy }
        assertEquals("This graphic could not be loaded. Check your connection and try again.", ctl.toast)
        assertEquals(emptyList<Any>(), ctl.project.graphics)
    }

    @Test fun placingRules() {
        val ge = controller().graphics
        // The caption band: taller for two rows, scaled with the captions, stretched on wide frames.
        val one = ge.captionBand(0.5625f)
        val wide = ge.captionBand(16f / 9)
        assertEquals(9f, one.second - one.first, 1e-3f)
        assertEquals(9f * 1.78f, wide.second - wide.first, 1e-3f)
        val two = controller(editor.project().let { it.copy(style = it.style.copy(rows = 2, sizeScale = 2f)) }).graphics
        assertEquals(30f, two.captionBand(0.5625f).let { it.second - it.first }, 1e-3f)
        // A design's animation keeps only the animations the app knows; none known is none.
        val anim = Json.encodeToJsonElement(ItemAnimations.serializer(),
            ItemAnimations(inA = AnimRef("fade_in", 300), outA = AnimRef("no_such_out")))
        assertEquals(ItemAnimations(inA = AnimRef("fade_in", 300)), MomentTiming.sanitizeAnim(anim))
        assertNull(MomentTiming.sanitizeAnim(Json.encodeToJsonElement(ItemAnimations.serializer(), ItemAnimations(loop = AnimRef("x")))))
        // A moment's beats: the starts of the words it names, in the order named, unknown ones left out.
        val words = EditorRule.WORDS
        assertEquals(listOf(450L, 150L), MomentTiming.momentBeats(mapOf("beats" to listOf("w3", "zz", "w1")), words))
        assertNull(MomentTiming.momentBeats(emptyMap(), words))
    }
}
