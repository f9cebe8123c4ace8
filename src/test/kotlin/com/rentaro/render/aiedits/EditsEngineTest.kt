/*
 * Tests EditsEngine, which runs a JavaScript edit engine in QuickJS. Each test compiles a small
 * script to bytecode and writes it under the file name the engine derives from the package's
 * lastUpdateTime. It then clears the shared instance, so EditsEngine.get loads that copy. The
 * tests cover frames painted through EditsRenderer, plan calls that use the app's text measures,
 * render syncing per lane with a cap on kept renders, and the fallback each call gives when the
 * script throws or lacks a function. drop runs before each engine is built and after each test, so
 * no script or instance carries over.
 */
package com.rentaro.render.aiedits

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.whl.quickjs.wrapper.QuickJSContext
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The edit engine's script (aiedits/edits.js) is not in the first commit, so each test puts a
 * small engine where a cold start finds its compiled copy; EditsEngine runs it in its QuickJS
 * contexts, hands it the app's text measures and relays plan and frame calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditsEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    private val compiled by lazy {
        // The name must match what the engine computes, so the update time is read the same way
        // here.
        File(app.filesDir, "aiedits/edits-${app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime}.qjsbc")
    }

    private fun engine(script: String): EditsEngine {
        // Clears any earlier instance first; otherwise get would return an engine still holding
        // the previous script.
        drop()
        compiled.apply { parentFile!!.mkdirs() }.writeBytes(QuickJSContext.create().compile(script, "edits.js"))
        return EditsEngine.get(app)
    }

    /** No other test meets this engine: the shared instance and its compiled copy go. */
    @After fun drop() {
        // The static field is private, so reflection clears it to null.
        EditsEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        compiled.delete()
    }

    @Test fun `a frame the engine script lays is painted by the edits renderer`() {
        engine(ENGINE)
        val r = EditsRenderer(app, """{"colour":"#ff0000"}""", 200, 100, null, 16f / 9f)
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // 500,000 µs is 0.5 s, so the bar is 50% of 200 px, which is 100 px. The pixel at x 80 is
        // red and the one at x 120 is untouched.
        r.draw(Canvas(bmp), 500_000L)
        assertEquals(Color.RED, bmp.getPixel(80, 50))       // the bar is t x 100% wide: 100 px at 0.5 s
        assertEquals(0, bmp.getPixel(120, 50))
    }

    @Test fun `the compiled engine plans with the app's text measures and syncs each render once per lane`() {
        val e = engine(ENGINE)
        val plan = JSONObject(e.plan("""{"text":"Hello"}"""))
        // The script's catalogued flag is true only when setCatalogue got non-null JSON. Here that
        // tracks whether graphics/library.json ships in the assets.
        assertEquals(app.assets.list("graphics")?.contains("library.json") == true, plan.getBoolean("catalogued"))
        val w40 = plan.getDouble("w40")
        assertEquals(e.measure("Hello", "40px sans-serif"), w40, 1e-6)
        // A bold 80 px text measuring over 1.8 times the 40 px width shows the font string's size
        // is applied.
        assertTrue("the size comes from the font: ${plan.getDouble("w80")} vs $w40", plan.getDouble("w80") > 1.8 * w40)
        assertEquals(w40, plan.getDouble("width"), 1e-3)
        // For a 40 px font, an ascent between 20 and 40 px is a plausible height.
        assertTrue(plan.getDouble("ascent") in 20.0..40.0)

        // Frame calls are made inside this lane's await and carry the lane, which is what the sync
        // count is kept against.
        val lane = e.now
        fun asked(id: Long, t: Double, none: Boolean = false) =
            lane.await { e.frame(lane, id, t, 320, 180, lite = false, none = none) }?.let { JSONArray(it).getJSONObject(0).getJSONObject("a") }
        val id = e.register("""{"colour":"red"}""")
        // Passing none = true shows up as a background of "none"; the default call leaves it
        // empty.
        val f1 = asked(id, 1.5, none = true)!!
        assertEquals(1.5, f1.getDouble("t"), 0.0); assertEquals(320, f1.getInt("w"))
        assertEquals("none", f1.getString("bg")); assertEquals("red", f1.getString("colour"))
        val f2 = asked(id, 2.0)!!
        // A second frame of the same render on the same lane does not call setRender again, so the
        // count stays 1.
        assertEquals("the render is synced once per lane", 1, f2.getInt("syncs")); assertEquals("", f2.getString("bg"))
        // Registering a new render and asking for its frame switches the script to that render's
        // colour.
        assertEquals("blue", asked(e.register("""{"colour":"blue"}"""), 0.0)!!.getString("colour"))
        repeat(3) { e.register("{}") }
        // Red, blue and three more make five registered renders. Red, the oldest, is past the cap
        // of four, so its frame answers null.
        assertNull("the oldest render is dropped past four", asked(id, 2.5))
    }

    @Test fun `an engine call that throws or is missing answers that call's fallback`() {
        // plan and panel throw, music is absent, and lookIds returns a number instead of a list.
        val e = engine("""var __rentaroEdits = { setCatalogue: function () {}, plan: function () { throw new Error("no scenes"); },
            panel: function () { throw new Error("x"); }, lookIds: function () { return 7; } };""")
        // A throwing plan answers a JSON object whose error text carries the script's message.
        assertTrue(JSONObject(e.plan("{}")).getString("error").contains("no scenes"))
        assertEquals("{}", e.panel("{}"))
        // A missing function answers the text "null".
        assertEquals("null", e.music("{}"))
        // A non-list result from lookIds is read as empty.
        assertEquals(emptyList<String>(), e.lookIds())
    }

    /**
     * ENGINE uses the host functions __rentaroMeasure and __rentaroTextMetrics. It keeps its
     * render and sync count in script globals, so they last across calls within one engine.
     */
    private companion object {
        /** A small edit engine: a plan reports the measures it asked the app for; a frame is a bar
         *  t x 100% wide in the render's colour, carrying what it was asked as attributes. */
        val ENGINE = """
            var catalogued = false, render = null, syncs = 0;
            var __rentaroEdits = {
              setCatalogue: function (c) { catalogued = JSON.parse(c) != null; },
              plan: function (ask) {
                var a = JSON.parse(ask), m = JSON.parse(__rentaroTextMetrics(a.text, "40px sans-serif"));
                return JSON.stringify({ catalogued: catalogued, w40: __rentaroMeasure(a.text, "40px sans-serif"),
                  w80: __rentaroMeasure(a.text, "bold 80px sans-serif"), width: m.width, ascent: m.actualBoundingBoxAscent });
              },
              setRender: function (j) { render = JSON.parse(j); syncs++; },
              frame: function (f) {
                var a = JSON.parse(f);
                return JSON.stringify([{ t: "div", a: { t: a.t, w: a.width, bg: a.background || "", colour: render.colour, syncs: syncs },
                  s: { position: "absolute", left: 0, top: 0, width: (a.t * 100) + "%", height: "100%", backgroundColor: render.colour } }]);
              }
            };
        """.trimIndent()
    }
}
