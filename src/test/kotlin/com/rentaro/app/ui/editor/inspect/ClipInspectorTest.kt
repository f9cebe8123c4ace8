/*
 * Drives the clip inspector through its rendered controls. editor.panel mounts ItemInspector over
 * the editor's controller, and most tests first select the first clip and open a section (video or
 * audio) inside runOnIdle. Sliders are hit by finding the bounds of the value label above them and
 * clicking 2 px inside its right edge, 15 dp below it, which lands at the far end of the track.
 * Each test then reads the result back from the controller's track or project rather than from the
 * screen.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.app.ui.editor.Inspector
import com.rentaro.app.ui.editor.panel
import com.rentaro.core.model.canvasSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The clip inspector as the track opens it (a selected clip, openClip), over the editor's own controller. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ClipInspectorTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain
    private val compose get() = editor.compose

    @Test fun aSliderMovesTheClipsScaleAndResetReturnsIt() {
        val ctl = editor.panel { ItemInspector(it) }
        // State changes go through runOnIdle so they happen on the UI thread between compositions.
        compose.runOnIdle {
            ctl.track.selectClip(ctl.track.clips.first().id)
            ctl.track.openClip("video")
        }
        // A tap at the far end of the Scale track (under its label, as wide as the row with its
        // value) sets the largest scale.
        val value = compose.onAllNodesWithText("100%").onFirst().fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(Offset(value.right - 2f, value.bottom + 15.dp.toPx())) }
        compose.waitForIdle()
        // The far end of the track gives a scale of 4, the slider's largest value.
        assertEquals(4f, ctl.track.clips.first().tx!!.scale, 0.01f)
        compose.onAllNodesWithText("Reset").onFirst().performClick()
        compose.waitForIdle()
        // After Reset the transform may be gone altogether, so a missing tx counts as scale 1.
        assertEquals(1f, ctl.track.clips.first().tx?.scale ?: 1f, 0.01f)
    }

    @Test fun aPositionTypedWithTwoDecimalsStaysAsTyped() {
        val ctl = editor.panel { ItemInspector(it) }
        compose.runOnIdle {
            ctl.track.selectClip(ctl.track.clips.first().id)
            ctl.track.openClip("video")
        }
        // The Position row's X box, the first number field showing 0.
        compose.onAllNodes(hasSetTextAction() and hasText("0")).onFirst().performTextReplacement("12.25")
        compose.waitForIdle()
        assertEquals(12.25f, ctl.track.clips.first().tx!!.x, 1e-4f)
        // The field must still read "12.25" after the value goes through the clip, not a
        // reformatted number.
        compose.onNode(hasSetTextAction() and hasText("12.25")).assertExists()
    }

    @Test fun anInspectorWhoseClipIsGoneClosesItself() {
        val ctl = editor.panel { ItemInspector(it) }
        // An inspector for a clip id that isn't on the track; the composition closes it by setting
        // inspector to null.
        compose.runOnIdle { ctl.track.inspector = Inspector.Clip("gone") }
        compose.waitForIdle()
        assertNull(ctl.track.inspector)
    }

    @Test fun extractedAudioOpensInTheSoundInspectorWhereItsFadeIsSet() {
        val ctl = editor.panel { ItemInspector(it) }
        compose.runOnIdle {
            ctl.track.selectClip(ctl.track.clips.first().id)
            ctl.track.openClip("audio")
        }
        // Extracting moves the sound into one new audio item and mutes the clip (gain 0); the
        // inspector switches to the new item.
        compose.onNodeWithText("Extract audio").performClick()
        compose.waitForIdle()
        val sound = ctl.project.timeline.audio.single()
        assertEquals(Inspector.Audio(sound.id), ctl.track.inspector)
        assertEquals(0f, ctl.track.clips.first().gain)
        // The far end of the Fade in track: half the one-second sound.
        val value = compose.onAllNodesWithText("0.0s").onFirst().fetchSemanticsNode().boundsInRoot
        // Same far-end click as the Scale slider, this time under Fade in's "0.0s" label; the
        // result is half of the 1000 ms sound, so 500 ms.
        compose.onRoot().performTouchInput { click(Offset(value.right - 2f, value.bottom + 15.dp.toPx())) }
        compose.waitForIdle()
        assertEquals(500L, ctl.project.timeline.audio.single().inFadeMs)
    }

    @Test fun aCanvasColourTypedOneDigitAtATimeIsSetWhole() {
        val ctl = editor.panel { ItemInspector(it) }
        compose.runOnIdle {
            ctl.track.selectClip(ctl.track.clips.first().id)
            ctl.track.openClip("video")
        }
        // The Colour choice next to Blur is chosen with the semantics click action rather than a
        // touch.
        compose.onNode(hasText("Colour") and hasAnySibling(hasText("Blur"))).performSemanticsAction(SemanticsActions.OnClick)
        // The hex text field is the one beside the "#" label.
        val hex = compose.onNode(hasSetTextAction() and hasAnySibling(hasText("#")))
        hex.performTextClearance()
        // "123" alone reads as the shorthand 112233; the three digits after it complete 123456.
        "123456".forEach { hex.performTextInput("$it") }
        compose.waitForIdle()
        // Opaque ARGB: alpha FF over 12 34 56.
        assertEquals(0xFF123456.toInt(), ctl.project.canvasSettings()?.color)
    }
}
