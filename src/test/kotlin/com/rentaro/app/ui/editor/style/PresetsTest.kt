/*
 * Tests saving and reusing caption style presets through the style sheet's Templates tab. pick
 * scrolls the one scrollable list to a look's name and taps it, which sets that look on the
 * project. Saving goes through the Save Preset dialog. Presets.load and Presets.save read and
 * write the list kept for the app, so results are checked against storage as well as against the
 * project's style.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.app.ui.editor.panel
import com.rentaro.app.ui.editor.sheets.StyleSheet
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.StylePreset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** My Presets in the style sheet's Templates tab: a look saved under a name comes back with a tap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PresetsTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain
    private val compose get() = editor.compose

    private fun pick(look: String) {
        // The tab has one scrollable node; it is scrolled until the look's tile is in view.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(look))
        compose.onNodeWithText(look).performClick()
    }

    @Test fun aSavedPresetIsKeptAndPutsItsLookBack() {
        val ctl = editor.panel { StyleSheet(it) }
        pick("Oriel")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Save Preset"))
        compose.onNodeWithText("Save Preset").performClick()
        // The last text field on screen is the name field of the Save Preset dialog.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Warm")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // Exactly one preset, named "Warm", is stored, with the Oriel look's templateId.
        assertEquals(listOf("Warm" to "look_oriel"), Presets.load(editor.app).map { it.name to it.style.templateId })

        // Another look is picked first so that applying the preset has something to change back.
        pick("Kesar")
        assertEquals("kesar", ctl.project.style.templateId)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("My Presets"))
        compose.onNodeWithText("My Presets").performClick()
        // "Warm" can match more than one node; the first is the preset card.
        compose.onAllNodesWithText("Warm").onFirst().performClick()
        compose.waitForIdle()
        assertEquals("look_oriel", ctl.project.style.templateId)
    }

    @Test fun deletingAPresetFoundBySearchKeepsTheOthers() {
        // Two presets are stored before the sheet opens, so the tab lists them as it loads.
        Presets.save(editor.app, listOf(
            StylePreset("p1", "Warm", 1L, CaptionStyle(templateId = "look_oriel")),
            StylePreset("p2", "Cool", 2L, CaptionStyle(templateId = "kesar")),
        ))
        editor.panel { StyleSheet(it) }
        compose.onNodeWithText("My Presets").performClick()
        // The first text field is the search box; typing "Cool" filters the list down to one card.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Cool")
        // The trash control under the one card shown.
        compose.onNode(hasClickAction() and !hasText("", substring = true) and
            hasAnyAncestor(hasAnyChild(hasText("Cool") and !hasSetTextAction()))).performClick()
        compose.waitForIdle()
        // Only the deleted preset is gone from storage.
        assertEquals(listOf("Warm"), Presets.load(editor.app).map { it.name })
    }
}
