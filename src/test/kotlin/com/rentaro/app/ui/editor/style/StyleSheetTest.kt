/*
 * Drives a mounted StyleSheet through Compose UI actions (scrolling, clicks, text replacement)
 * under Robolectric with native graphics. It then checks the style or captions of the controller
 * that the sheet edits. Each test mounts a fresh sheet, finds controls by their visible labels,
 * waits for idle so the edit reaches the controller, and asserts on ctl.project. Because labels
 * such as "Text", "Animation", "Layout" and "Reset" are matched as text, changing them in the
 * sheet changes what these tests find.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.app.ui.editor.panel
import com.rentaro.app.ui.editor.sheets.StyleSheet
import com.rentaro.core.model.parseHex
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The style sheet as the editor's Style tool mounts it, over the editor's own controller. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StyleSheetTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain
    /**
     * A getter, so each use reads the rule's compose test rule rather than a stored copy.
     */
    private val compose get() = editor.compose

    /**
     * Returns the controller the panel edits, which the tests read after their UI actions.
     */
    private fun mount() = editor.panel { StyleSheet(it) }

    @Test fun aLookPickedInTemplatesBecomesTheCaptionStyle() {
        val ctl = mount()
        // Scrolls the scrollable container until a node reading Oriel is composed, so it can be
        // clicked even when the look list starts without it on screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Oriel"))
        compose.onNodeWithText("Oriel").performClick()
        // Lets the click and any recomposition settle before the controller's project is read.
        compose.waitForIdle()
        assertEquals("look_oriel", ctl.project.style.templateId)
    }

    @Test fun aColourSetThroughTheColourFieldLandsInTheStyle() {
        val ctl = mount()
        compose.onNodeWithText("Text").performClick()
        // Opens the colour field through its current value, so this step depends on the default
        // text colour showing as #ffffff.
        compose.onNodeWithText("#ffffff").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("#ef4444")
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        // Compared through parseHex, so the style holds the parsed colour value rather than the
        // typed string.
        assertEquals(parseHex("#ef4444"), ctl.project.style.textColor)
    }

    @Test fun anUnreadableHexIsNotConfirmed() {
        val ctl = mount()
        val before = ctl.project.style
        compose.onNodeWithText("Text").performClick()
        compose.onNodeWithText("#ffffff").performClick()
        // A hex of this length is refused by the dialog, as the checks below show.
        compose.onNode(hasSetTextAction()).performTextReplacement("#ef44")
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        // The dialog stays open and the style keeps its colour.
        compose.onNodeWithText("Done").assertExists()
        // The whole style value is compared, so no field of it changed.
        assertEquals(before, ctl.project.style)
    }

    @Test fun motionPickedInAnimationIsKeptUntilItsSectionIsReset() {
        val ctl = mount()
        compose.onNodeWithText("Animation").performClick()
        // Several nodes read Drop, so the first is clicked; the assertion shows it sets
        // captionAnim, and Float up sets captionOut to "rise".
        compose.onAllNodesWithText("Drop").onFirst().performClick()
        compose.onNodeWithText("Float up").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("drop" to "rise", ctl.project.style.text.captionAnim to ctl.project.style.text.captionOut)
        // The In section's reset clears its entrances; the way out stays.
        compose.onAllNodesWithText("Reset").onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(null to "rise", ctl.project.style.text.captionAnim to ctl.project.style.text.captionOut)
    }

    @Test fun aWordsPerCaptionChipRegroupsTheCaptions() {
        val ctl = mount()
        compose.onNodeWithText("Text").performClick()
        compose.onNodeWithText("Layout").performScrollTo().performClick()
        // Chip "1" regroups the captions at one word each, which gives six captions for the
        // project the editor starts with.
        compose.onNodeWithText("1").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(List(6) { 1 }, ctl.project.captions.map { it.wordIds.size })
    }
}
