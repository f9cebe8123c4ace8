/*
 * Renders a panel driven entirely by the editor's graphics api: a primary button that starts
 * autoAdd, a note line, and sometimes a second button that starts readTalk. Both buttons read
 * autoBusy, so while an automatic pass runs they dim and ignore presses. The primary button also
 * swaps its icon for a spinner and its label for a wait message. Every value shown comes from the
 * controller and its api; nothing is stored here.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController

// Box on the graphics tab that places graphics automatically and, once the transcript
// has words, offers to show the talk's graphic moments.
@Composable
internal fun AutoBox(c: EditorController) {
  // api is read once here, and its fields decide every enabled flag, alpha and text choice below.
  val api = c.graphics.api
  Column(
    Modifier.fillMaxWidth()
      .surface(W.white(0.04f), W.white(0.08f), r8)
      .padding(11.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Presses are disabled while autoBusy is true, so autoAdd cannot be started a second time from
    // this button during a run.
    Row(
      Modifier
        .alpha(if (api.autoBusy) 0.6f else 1f)
        .fillMaxWidth()
        .height(34.dp)
        .surface(W.amber400, null, r6)
        .press(enabled = !api.autoBusy, 0.97f, shape = r6) { api.autoAdd() },
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      if (api.autoBusy) Spinner(14.dp, W.black)
      else Lucide("Layers", 14.dp, W.black)
      Box(Modifier.width(6.dp))
      T(
        if (api.autoBusy) "Designing your graphics… (about half a minute)"
        else "Add graphics for my video",
        12f,
        W.black,
        Wt.semibold,
        maxLines = 1,
      )
    }
    // When autoNote is non-null it replaces the default description, so a message from the api
    // appears in the same spot.
    T(
      api.autoNote
        ?: "Finds the numbers, lists, questions and asks in your talk and puts a matching graphic at each, below your face.",
      10.5f,
      W.zinc300,
      modifier = Modifier.padding(top = 6.dp),
      leading = 1.375f,
    )
    // The == true comparison treats a null transcript or a null word list as false. The button
    // therefore appears only when talkStatus is null and at least one word exists.
    if (api.talkStatus == null && (c.project.transcript?.words?.isNotEmpty() == true)) {
      // Uses the same autoBusy lock as the primary button, but dims to 0.5 instead of 0.6.
      Row(
        Modifier
          .padding(top = 8.dp)
          .alpha(if (api.autoBusy) 0.5f else 1f)
          .fillMaxWidth()
          .height(30.dp)
          .surface(W.white(0.07f), W.white(0.1f), r6)
          .press(enabled = !api.autoBusy, 0.97f, shape = r6) { api.readTalk() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Lucide("Search", 14.dp, W.white)
        Box(Modifier.width(6.dp))
        T("Show my talk's graphic moments", 11.5f, W.white, Wt.semibold, maxLines = 1)
      }
    }
  }
}
