package com.rentaro.app.ui.editor.aiedit

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.foundation.layout.Column
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.core.model.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AiEditPanelTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain
    private val rule get() = editor.compose
    private val server = StandInServer.start()

    private fun controller(p: Project) =
        EditorController(editor.graph, p, CoroutineScope(SupervisorJob() + Dispatchers.Main), editor.app)

    private fun waitFor(ms: Long = 20_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        rule.waitForIdle()
    }

    @Test fun anAiEditLookAsksTheServiceToReadTheTalkAndAsksAgainForNewWords() {
        runBlocking { editor.graph.auth.signUp("ae${System.nanoTime()}@mail.example", "secret-7") }
        val p = editor.project().let { it.copy(style = it.style.copy(templateId = "ae_chamak")) }
        val ctl = controller(p)
        rule.setContent { Column { AiEditBadge(ctl); AiEditPanel(ctl) } }
        // The reading is asked for the project's words (the director is open to a signed-in user):
        // it weights each sentence's longest word, and the look is planned from it.
        waitFor { ctl.project.aiEdit.analysis != null && AiEditRuns.current(ctl.project) != null }
        val first = AiEditRuns.wordsKey(ctl.project)
        assertEquals(first, ctl.project.aiEdit.wordsKey)
        assertEquals(setOf("w2", "w5"), JSONObject(ctl.project.aiEdit.analysis!!).getJSONObject("emphasis").keys().asSequence().toSet())
        assertEquals("chamak", ctl.aiEdit.lookId)
        ctl.edit { it.copy(transcript = it.transcript!!.copy(words = it.transcript!!.words!!.map { w -> if (w.id == "w1") w.copy(text = "everywhere") else w })) }
        // The words changed: once the running steps are through, the next refresh (each rebuild of
        // the layers makes one) asks for a reading of the new words.
        waitFor { ctl.aiEdit.refresh(); ctl.project.aiEdit.wordsKey != first }
        assertEquals(AiEditRuns.wordsKey(ctl.project), ctl.project.aiEdit.wordsKey)
        assertEquals(setOf("w1", "w5"), JSONObject(ctl.project.aiEdit.analysis!!).getJSONObject("emphasis").keys().asSequence().toSet())
    }

    @Test fun aWordHoldsOnePhotoAndPhotosAreKeptSmall() {
        val p = editor.project().let { it.copy(aiEdit = it.aiEdit.copy(photos = JSONArray()
            .put(JSONObject().put("id", "a").put("pin", "w0")).put(JSONObject().put("id", "b")).toString())) }
        val ctl = controller(p)
        pinTo(ctl, "b", "w0")
        assertEquals(listOf("a" to null, "b" to "w0"), photosOf(ctl).map { it.getString("id") to it.optString("pin").ifEmpty { null } })
        // The longer side is brought down to 960 and a small picture is never enlarged.
        val (uri, w, h) = smallJpeg(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888))
        assertEquals(960 to 720, w to h)
        assertEquals(true, uri.startsWith("data:image/jpeg;base64,"))
        assertEquals(20 to 10, smallJpeg(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)).let { it.second to it.third })
        // Times read as M:SS, cut (not rounded) to the second, never below zero.
        assertEquals(listOf("1:15", "0:00", "10:05"), listOf(mmss(75.9), mmss(-3.0), mmss(605.0)))
    }
}
