/*
 * Checks how StyleBind sends style edits to the project-wide caption style, to one caption line's
 * overrides or to one word's overrides, depending on the controller's selection and the picked
 * scope. Each test mounts StyleSheet on the EditorRule's controller, sets a selection inside
 * runOnIdle, then calls StyleBind's setters and reads the result back from ctl.project.style.
 * bindOn sets the selection before it builds StyleBind, and the last test changes the selection
 * afterwards to show the scope falling back.
 */
package com.rentaro.app.ui.editor.style

import com.rentaro.app.ui.editor.EditorRule
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.panel
import com.rentaro.app.ui.editor.sheets.StyleSheet
import com.rentaro.core.edit.StyleScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which captions a style edit reaches: the style sheet's scope rules (StyleBind) over the editor's
 *  controller. The project's second caption line is keyed by its first word, "w3". */
@RunWith(RobolectricTestRunner::class)
class StyleScopeRulesTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain

    /**
     * Mounts a fresh StyleSheet panel and sets the selection on the compose thread once it is
     * idle. It then wraps that same controller in a StyleBind, so b.ctl and the sheet share one
     * project.
     */
    private fun bindOn(selection: Selection): StyleBind {
        val ctl = editor.panel { StyleSheet(it) }
        editor.compose.runOnIdle { ctl.selection = selection }
        return StyleBind(ctl)
    }

    /**
     * Caption index 1 is keyed "w3", so template, size and colour land on that line's overrides.
     * The project-wide templateId and sizeScale keep their defaults, "hormozi" and 1f, and
     * StyleBind reports the line's own values back.
     */
    @Test fun aSelectedCaptionTakesTheLookSizeAndColourAloneUntilAllCaptionsIsPicked() {
        val b = bindOn(Selection.Lines(setOf(1)))
        b.template("look_oriel"); b.size(1.5f); b.textColor("#ef4444")
        val line = b.ctl.project.style.lines.getValue("w3")
        assertEquals(Triple("look_oriel", 1.5f, "#ef4444"), Triple(line.styleId, line.fontScale, line.textColor))
        assertEquals("hormozi", b.ctl.project.style.templateId)
        assertEquals(1f, b.ctl.project.style.sizeScale)
        assertEquals("look_oriel" to "#ef4444", b.templateId to b.textHex)

        // At All the size goes to every caption: the caption's own size is cleared.
        b.setScope("all"); b.size(1.2f)
        assertEquals(1.2f, b.ctl.project.style.sizeScale)
        assertNull(b.ctl.project.style.lines.getValue("w3").fontScale)
    }

    /**
     * The slot table is keyed by template id. After one slot is set under "kesar" it holds a
     * single entry, and clearing that slot with null removes the line's whole slots map instead of
     * leaving an empty one.
     */
    @Test fun aCaptionsSlotTableGoesOnceItsLastSlotIsCleared() {
        val b = bindOn(Selection.Lines(setOf(1)))
        b.template("kesar")
        b.slot("tone", "warm")
        assertEquals(mapOf("tone" to "warm"), b.ctl.project.style.lines.getValue("w3").slots?.of("kesar"))
        assertEquals(mapOf("tone" to "warm"), b.slots)
        b.slot("tone", null)
        assertNull(b.ctl.project.style.lines.getValue("w3").slots)
    }

    @Test fun aWordTakesItsOwnFieldsItsCaptionTheRestAndAPickNoLongerOfferedFallsBack() {
        val b = bindOn(Selection.Word("w4"))
        // Scopes run from narrowest to widest, and the target names both the word and its
        // caption's key "w3".
        assertEquals(listOf("word", "caption", "all"), b.scopes)
        assertEquals(StyleScope.Words(listOf("w4"), "w3"), b.target)
        // casing stays on word w4, while captionAnim goes to the word's caption, so the word's own
        // copy keeps null for it.
        b.text { it.copy(casing = "upper", captionAnim = "pop") }
        val word = b.ctl.project.style.words.getValue("w4").text!!
        assertEquals("upper" to null, word.casing to word.captionAnim)
        assertEquals("pop", b.ctl.project.style.lines.getValue("w3").text?.captionAnim)

        // "word" was picked; with a caption selected instead, the narrowest scope it offers applies.
        b.setScope("word")
        editor.compose.runOnIdle { b.ctl.selection = Selection.Lines(setOf(0)) }
        // Caption index 0, keyed "w0", becomes a Captions target rather than a Words one.
        assertEquals(StyleScope.Captions(listOf("w0")), b.target)
    }
}
