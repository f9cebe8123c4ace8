package com.rentaro.app.ui.editor

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    private val editor = EditorRule()
    @get:Rule val chain = editor.chain

    @Test fun theEditorOpensWithTheProjectsCaptions() {
        editor.open()
        assertTrue(editor.compose.onAllNodesWithText("Hello", substring = true).fetchSemanticsNodes().isNotEmpty())
    }
}
