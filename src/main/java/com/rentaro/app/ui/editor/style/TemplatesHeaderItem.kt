/*
 * Adds the templates header to a lazy list as one item holding a segmented switch between template
 * and preset views, a search field, and a preset-saving row. All state lives in the passed
 * TemplatesUi, whose view, query, naming and name fields the composables read and write directly.
 * Pressing Save Preset sets naming, which reveals an inline name field. That field's Done action
 * and its Save button use handlers built by templatesItemsOnKeyboardSave and
 * templatesItemsOnSaveClick from context, ui, controller and bind, while the cross button closes
 * the row.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController

/**
 * The horizontal inset is applied before a fixed 10dp inner padding, so the side padding adds up,
 * for example 16dp plus 10dp gives 26dp on each side.
 */
fun LazyListScope.templatesItems(
    horizontal: Dp,
    ui: TemplatesUi,
    controller: EditorController,
    bind: StyleBind,
) {
    // The whole header is a single item with no key, so it scrolls with the list rather than
    // staying pinned.
    item {
        // LocalContext can only be read during composition, so it is read here and captured by the
        // save handlers built below.
        val context = LocalContext.current
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = horizontal).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The segmented control receives the current ui.view, and its callback writes whatever
            // it reports back into ui.view.
            SiteSegmented(listOf("Acme Templates", "My Presets"), ui.view, Modifier.fillMaxWidth()) { ui.view = it }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f) gives the search box all the row width left over after the Save
                // Preset button.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .surface(W.white(0.04f), W.white(0.07f), r12)
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide("Search", 12.dp, W.zinc600)
                    // The Box stacks its children, so the placeholder is drawn first and the text
                    // field sits on top of it and still receives input.
                    Box(modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 8.dp)) {
                        // Placeholder shown under the field while the query is empty
                        if (ui.query.isEmpty()) T("Find a template...", 11f, W.zinc600)
                        BasicTextField(
                            value = ui.query, onValueChange = { ui.query = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = W.white, fontSize = 11.sp, fontFamily = Fonts.geist),
                            cursorBrush = SolidColor(W.amber400), singleLine = true,
                        )
                    }
                }
                // Pressing this button only sets naming to true, and pressing it again while the
                // naming row is open changes nothing.
                Row(
                    modifier = Modifier
                        .surface(Color.Transparent, W.white(0.08f), r12)
                        .press(shape = r12) { ui.naming = true }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Lucide("Save", 12.dp, W.zinc300)
                    T("Save Preset", 10.5f, W.zinc300, Wt.semibold)
                }
            }
            // Hiding this row does not clear ui.name by itself, so a typed name stays unless the
            // cross button clears it.
            if (ui.naming) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(
                        modifier = Modifier.weight(1f)
                            .surface(W.white(0.06f), a(W.amber400, 0.3f), r12)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        if (ui.name.isEmpty()) T("Preset name\u2026", 11f, W.zinc600)
                        // Done on the keyboard and the Save button below both save the preset.
                        BasicTextField(
                            value = ui.name, onValueChange = { ui.name = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = W.white, fontSize = 11.sp, fontFamily = Fonts.geist),
                            cursorBrush = SolidColor(W.amber400), singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = templatesItemsOnKeyboardSave(context, ui, controller, bind)),
                        )
                    }
                    // This handler is rebuilt on each recomposition from the same four values as
                    // the keyboard Done handler.
                    Box(
                        modifier = Modifier
                            .surface(a(W.amber500, 0.2f), a(W.amber400, 0.4f), r12)
                            .press(shape = r12, onClick = templatesItemsOnSaveClick(context, ui, controller, bind))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) { T("Save", 10.5f, W.amber300, Wt.bold) }
                    // The cross button clears naming and name together, so the next time the row
                    // opens the field is empty and its placeholder shows.
                    Box(
                        modifier = Modifier.press(shape = r12) { ui.naming = false; ui.name = "" }.padding(8.dp),
                    ) { T("\u2715", 10.5f, W.zinc500) }
                }
            }
        }
    }
}
