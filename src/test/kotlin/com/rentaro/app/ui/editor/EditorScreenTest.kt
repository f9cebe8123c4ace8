/*
 * Mounts EditorScreen through EditorRule and checks caption editing, line splits, added lines,
 * undo grouping, empty captions, the AI edit tool, audio tools and export. Most tests act on the
 * UI and then read EditorController.last, the controller the screen made, to inspect the project
 * directly; a few call the controller's edit methods themselves. waitFor advances the compose
 * clock and the main looper together, and is used where results arrive through delayed main-thread
 * work, such as the 500 ms save or a started service. The export tests grant the notification
 * permission and read the started intent from Robolectric's shadow application.
 */
package com.rentaro.app.ui.editor

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.rentaro.app.aiedits.AiEditServer
import com.rentaro.app.data.projects.ProjectStore
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.export.ExportService
import com.rentaro.app.ui.editor.shell.ExportOptions
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.sfx.SfxLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The editor's jobs through EditorScreen, mounted as the app's editor route mounts it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain
    private val ui get() = editor.compose

    /**
     * Rebuilds each line's text by looking up its word ids in the transcript and joining them with
     * spaces; first throws if a line names a word the transcript lacks.
     */
    private fun lineTexts(p: Project) =
        p.captions.map { l -> l.wordIds.joinToString(" ") { id -> p.transcript!!.words.first { it.id == id }.text } }

    private fun waitFor(what: () -> Boolean) {
        // The limit is twenty seconds of wall-clock time; after that, check throws with timed out.
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves the compose clock 100 ms, runs pending main-looper tasks, and then
            // sleeps 20 ms so other threads can deliver.
            ui.mainClock.advanceTimeBy(100); ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }

    @Test fun theEditorOpensWithTheProjectsCaptions() {
        editor.open()
        // The captions panel docked under the timeline lists each line with its words.
        for (w in EditorRule.WORDS) ui.onNodeWithText(w.text).assertExists()
        // The two caption lines are numbered 1 and 2; onFirst accepts more than one node with the
        // same digit.
        ui.onAllNodesWithText("1").onFirst().assertExists()
        ui.onAllNodesWithText("2").onFirst().assertExists()
    }

    @Test fun aCaptionsTextIsEditedAndSavedToTheProjectStore() {
        val p = editor.open()
        // The first card's time selects its line; the bar then offers the line's own tools.
        ui.onAllNodesWithText(" → ").onFirst().performClick()
        ui.onNodeWithText("Edit text").performClick()
        ui.onNodeWithText("Edit caption").assertExists()
        ui.onNode(hasSetTextAction()).performTextReplacement("Hello there neighbours.")
        ui.onNodeWithText("Save").performClick()
        // The controller holds the new text at once; the store only catches up after the save
        // delay.
        assertEquals("Hello there neighbours.", lineTexts(EditorController.last!!.project)[0])
        // The editor saves 500 ms after the last edit.
        waitFor { ProjectStore(editor.app).get(p.id)!!.captions.size == 2 &&
            lineTexts(ProjectStore(editor.app).get(p.id)!!)[0] != "Hello there friends." }
        // Read through a new ProjectStore on the app, the project still has two lines, and only
        // the first one has changed.
        assertEquals(listOf("Hello there neighbours.", "See you soon."), lineTexts(ProjectStore(editor.app).get(p.id)!!))
    }

    @Test fun aTappedWordOpensItsMenuWhoseSplitStartsANewLineAtTheWord() {
        editor.open()
        ui.onNodeWithText("there").performClick()
        ui.onNodeWithText(" Sound on this word").assertExists()
        // The menu is as tall as its rows (capped by the window), so its split rows show.
        ui.onNodeWithText("Next line").assertIsDisplayed()
        // The menu is a popup, which injected touches don't reach here: its row is clicked by its action.
        ui.onNodeWithText("Next line").performSemanticsAction(SemanticsActions.OnClick)
        ui.onNodeWithText(" Sound on this word").assertDoesNotExist()
        assertEquals(listOf(listOf("w0"), listOf("w1", "w2"), listOf("w3", "w4", "w5")),
            EditorController.last!!.project.captions.map { it.wordIds })
    }

    @Test fun theCaptionsListsAddCaptionRowAddsALineAtTheEnd() {
        editor.open()
        // The row closes the captions list, below its lines.
        ui.onAllNodes(hasScrollToNodeAction() and hasAnyDescendant(hasText("friends."))).onFirst()
            .performScrollToNode(hasText("  Add caption"))
        ui.onNodeWithText("  Add caption").performClick()
        val p = EditorController.last!!.project
        // The two lines from the three-words-a-line break, plus the added one.
        assertEquals(3, p.captions.size)
        // The new line holds a new word after the last one.
        assertTrue(p.captions.last().wordIds.none { id -> EditorRule.WORDS.any { it.id == id } })
    }

    @Test fun aDragAfterAKeyedEditIsItsOwnUndoStep() {
        editor.open()
        val ctl = EditorController.last!!
        // A drag, a keyed edit, then the same drag owner again: undo takes back only the last drag.
        val drag = Any()
        ctl.editSession(drag) { it.copy(style = it.style.copy(sizeScale = 1.2f)) }
        ctl.edit("rows") { it.copy(style = it.style.copy(rows = 2)) }
        ctl.editSession(drag) { it.copy(style = it.style.copy(sizeScale = 1.4f)) }
        // Undo takes back only the second drag: sizeScale returns to 1.2, while rows stays 2 from
        // the keyed edit.
        ctl.undo()
        assertEquals(1.2f to 2, ctl.project.style.let { it.sizeScale to it.rows })
    }

    @Test fun captionsWhoseWordsAreAllGoneSayTheyHaveNoWordsAndOfferRegenerate() {
        val p = editor.project()
        // Every line points at the id gone, which matches no transcript word, so no line has words
        // to show.
        editor.open(p.copy(captions = p.captions.map { it.copy(wordIds = listOf("gone")) }))
        ui.onNodeWithText("These captions have no words yet.").assertExists()
        ui.onNodeWithText("Regenerate with Sarvam").assertExists()
    }

    @Test fun theAiEditToolIsOfferedWhenTheServiceOpensTheDirector() {
        editor.signIn("ai@mail.example")
        // The service's answer to /api/aiedits/direct as the app keeps it.
        AiEditServer.directorHere = true
        // directorHere is static, so finally sets it back to null whether the test passes or not.
        try {
            editor.open()
            // The tool is scrolled into view before the click.
            ui.onNodeWithText("AI edit").performScrollTo().performClick()
            assertEquals(Tool.AI_EDIT, EditorController.last!!.openTool)
        } finally {
            AiEditServer.directorHere = null
        }
    }

    @Test fun theExportQualityPickedInTheMenuIsKeptAndExported() {
        editor.signIn("q@mail.example")
        editor.open()
        // Both export tests grant POST_NOTIFICATIONS on the shadow application before they tap
        // Export.
        shadowOf(editor.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The menu is opened by setting the controller's flag, and its row is clicked by its
        // semantics action, not by a touch.
        EditorController.last!!.moreMenu = true
        ui.onNodeWithText("720p").performSemanticsAction(SemanticsActions.OnClick)
        // The choice is persisted straight away: ExportOptions.load reads 720 back.
        assertEquals(720, ExportOptions.load(editor.app).shortSide)
        EditorController.last!!.moreMenu = false
        ui.onNodeWithText(" Export").performClick()
        waitFor { shadowOf(editor.app).peekNextStartedService() != null }
        // nextStartedService removes the intent that peek only looked at; the extra reads 0 if it
        // is absent.
        assertEquals(720, shadowOf(editor.app).nextStartedService.getIntExtra("shortSide", 0))
    }

    @Test fun autoSoundsPlaceASoundOnTheCueWord() {
        // "subscribe" closes the talk: the cue lexicon reads it as the ask.
        val words = listOf("Hello", "there", "friends.", "Please", "subscribe", "now.")
            .mapIndexed { i, w -> val at = if (i < 3) i * 300L else 25_000L + (i - 3) * 300L; TWord("w$i", w, at, at + 250) }
        // The first three words sit 300 ms apart from 0, and the last three start at 25 000 ms, so
        // subscribe (w4) falls at 25 300 ms to 25 550 ms.
        editor.open(editor.project(words))
        ui.onNodeWithText("Audio").performClick()
        ui.onNodeWithText("Add auto sounds").performScrollTo().performClick()
        val sfx = EditorController.last!!.project.timeline.sfx
        // On failure, the message prints the whole sfx list; the match needs an auto sound on w4
        // whose id SfxLibrary knows.
        assertTrue(sfx.toString(), sfx.any { it.auto && it.wordId == "w4" && SfxLibrary.entry(it.sfxId) != null })
    }

    @Test fun theMusicLevelStaysOnHandOnceDraggedDownToZero() {
        editor.open()
        ui.onNodeWithText("Audio").performClick()
        val ctl = EditorController.last!!
        // runOnIdle applies each edit once composition is idle; a track is chosen first, and its
        // level is then set to zero.
        ui.runOnIdle { ctl.track.editTimeline("music-choice") { it.copy(musicChoice = "slow_tide") } }
        // What the level slider writes when it is dragged to its far left.
        ui.runOnIdle { ctl.track.editTimeline("music-level") { it.copy(musicLevel = 0f) } }
        ui.onAllNodes(hasScrollToNodeAction() and hasAnyDescendant(hasText("Add auto sounds"))).onFirst()
            .performScrollToNode(hasText("Level"))
        // Level is still found after the scroll, even though the level now stands at 0.
        ui.onNodeWithText("Level").assertExists()
    }

    @Test fun theExportFlowStartsAnExportOfTheProject() {
        editor.signIn()
        val p = editor.open()
        shadowOf(editor.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ui.onNodeWithText(" Export").performClick()
        waitFor { shadowOf(editor.app).peekNextStartedService() != null }
        val intent = shadowOf(editor.app).nextStartedService
        assertEquals(ExportService::class.java.name, intent.component!!.className)
        // The account was charged for the clip's second before the service was started.
        assertTrue(editor.server.accounts.rowByEmail("eda@mail.example")!!.exportSecondsUsed > 0)
        // Robolectric does not run started services by itself, so the service is built from the
        // intent and given a single start command.
        Robolectric.buildService(ExportService::class.java, intent).create().startCommand(0, 1)
        // Waits for any state other than Idle or Running.
        waitFor { ExportCenter.state.value.let { it !is ExportCenter.State.Idle && it !is ExportCenter.State.Running } }
        // The cast requires the Failed state, and the check is that it names this project.
        assertEquals(p.id, (ExportCenter.state.value as ExportCenter.State.Failed).projectId)
    }
}
