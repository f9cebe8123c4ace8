/*
 * Exercises GraphicsEngine, which is held as a single instance: resolving import paths between
 * pack modules, reading files under filesDir/graphics/pack/<library version>, loading a template's
 * pack from StandInServer and drawing an empty module. The last two cases parse TemplateMeta on
 * its own. Because the engine is cached, each engine test clears the cached instance first, and
 * clears it again afterwards.
 */
package com.rentaro.render.graphics

import android.app.Application
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/** The pack rules a template's module closure is fetched and loaded by (the host script that runs
 *  the modules, graphics/host.js, is not in the first commit). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GraphicsEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Nulls the private static instance field through reflection, so the next GraphicsEngine.get
     * builds a fresh engine for the current Robolectric application rather than reusing one tied
     * to an earlier test.
     */
    @After fun drop() = GraphicsEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test fun `imports resolve against the importing module, and a pack file is read from the pack alone`() {
        drop()
        val engine = GraphicsEngine.get(app)
        // A "./" path is taken relative to the importing module's directory, which is lower/ here.
        assertEquals("lower/parts/a.js", engine.resolve("lower/third.js", "./parts/a.js"))
        assertEquals("lower/b.js", engine.resolve("lower/parts/a.js", "../b.js"))
        assertEquals("a bare name is left for the loader", "lib", engine.resolve("lower/third.js", "lib"))
        // The file is written into the versioned pack directory, which is the only place
        // readPackFile looks.
        File(app.filesDir, "graphics/pack/${engine.library.version}/lower/third.js").apply { parentFile!!.mkdirs() }.writeText("export default 1;")
        File(app.filesDir, "graphics/secret.js").writeText("no")
        assertEquals("export default 1;", engine.readPackFile("lower/third.js"))
        // Resolved from pack/<version>/lower, the three ".." steps climb to graphics/, where
        // secret.js really exists, so null shows the escape is refused rather than the file being
        // missing.
        assertNull("a path out of the pack is refused", engine.readPackFile("lower/../../../secret.js"))
    }

    @Test fun `a template's pack is fetched from its module file`() {
        drop()
        StandInServer.start()
        assertEquals("Plain title", GraphicsEngine.get(app).load("plain_title")?.name)
    }

    @Test fun `an r3 draw hands the host its args as JSON with the id table under a key`() {
        drop()
        val engine = GraphicsEngine.get(app)
        File(app.filesDir, "graphics/pack/${engine.library.version}/empty.js").writeText("export default {};\n")
        // A module whose default export is an empty object yields an empty JSON array.
        assertEquals("[]", engine.draw("empty", """{"id":"empty","params":{}}"""))
    }

    @Test fun `a template's meta is read with its id`() {
        assertEquals("lower", TemplateMeta.parse("""{"id":"lower","name":"Lower"}""")?.id)
    }

    @Test fun `a template's meta keeps its design width and height`() {
        val m = TemplateMeta.parse("""{"id":"story","design":{"width":1080,"height":1920}}""")!!
        // The nested design object's width and height land in designW and designH.
        assertEquals(listOf(1080, 1920), listOf(m.designW, m.designH))
    }
}
