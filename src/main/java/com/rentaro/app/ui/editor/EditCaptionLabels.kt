/*
 * Composable text slots for editing a caption: a title, plus Save and Cancel labels typed as
 * RowScope lambdas so they can fill button content slots.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.rentaro.app.ui.C

val editCaptionTitle: (@Composable () -> Unit) = {
        Text("Edit caption")
    }

/**
 * Only Save takes the C.accent color, which sets it apart from Cancel.
 */
val saveLabel: (@Composable RowScope.() -> Unit) = { 
        Text("Save", color = C.accent)
    }

val cancelLabel: (@Composable RowScope.() -> Unit) = {
        Text("Cancel")
    }
