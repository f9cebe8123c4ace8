/*
 * Renders the director panel of the AI edit screen from the controller's AI edit state, the
 * current project and an optional plan JSON object. A status row picks one of three modes from
 * pending and stored director data. Then come the director's questions, a box of filming tips, and
 * the plan's rows with photo thumbnails and an inline photo picker. Transcript word ids link
 * questions, tips and rows to moments. Each id is turned into a source time, then mapped onto the
 * cut timeline through controller.track.outMs before the editor seeks there.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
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
import org.json.JSONArray
import org.json.JSONObject

// The director's status line, its questions, its tips for next time and its planned rows.
@Composable
internal fun DirectorSection(controller: EditorController, plan: JSONObject?) {
    val ai = controller.aiEdit
    val project = controller.project
    // planning: the director's answer is still in flight. directed: its plan came back and shaped
    // this cut. rules: planning finished without a plan from the director.
    val mode = when {
        // Planning wins over everything else: while beats are pending or any status is set, the
        // panel pulses even if a stored directed result already exists.
        ai.beatsPending || ai.status != null -> "planning"
        // A beats entry under this key is what marks the cut as directed; its contents are not
        // read here.
        project.aiEdit.beats["chamak"] != null -> "directed"
        else -> "rules"
    }
    // transcript words indexed by id, to find a moment's time.
    val wordsById = (project.transcript?.words ?: emptyList()).associateBy { it.id }
    // jump the editor to a word's point on the cut; stay put when that word was cut out.
    val onSeek: (String) -> Unit = { wid ->
        val w = wordsById[wid]
        if (w != null) {
            // outMs maps a source-time millisecond onto the cut and gives null when that moment
            // was removed.
            val out = controller.track.outMs(w.startMs)
            // Seeking to the current position on null makes the tap a no-op instead of jumping to
            // zero.
            controller.seek(out ?: controller.positionMs)
        }
    }
    // a word's position on the CUT timeline, in seconds.
    val timeOf: (String) -> Double? = { wid ->
        wordsById[wid]?.let { w -> controller.track.outMs(w.startMs)?.let { it / 1000.0 } }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.alpha(
                    if (mode == "planning") {
                        // The transition exists only while planning; once the mode changes, the
                        // alpha falls back to a constant 1.
                        val pend = rememberInfiniteTransition(label = "plan")
                        // Alpha runs from 1 to 0.5 over 1000 ms and then reverses, so one full
                        // pulse lasts two seconds.
                        val pulse by pend.animateFloat(
                            1f, 0.5f,
                            infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "plan"
                        )
                        pulse
                    } else 1f
                )
            ) {
                // The icon stays amber only while planning and turns dim white in the two finished
                // modes.
                Lucide("Sparkles", 12.dp, if (mode == "planning") W.amber300 else W.white(0.4f))
            }
            T(
                if (mode == "planning") "The director is reading your script and planning the edit…"
                else if (mode == "directed") "Planned by the director from your script."
                else "Planned by the look's own rules (the director had no answer yet).",
                11f, W.white(0.5f), leading = 1.375f
            )
        }

        // The director's questions, each tied to its moment; tips are listed separately below.
        val asks = AiEditDev.asks ?: plan?.optJSONArray("asks") ?: JSONArray()
        // getJSONObject throws if any entry of asks is not an object, so the array must hold
        // objects only.
        val all = (0 until asks.length()).map { asks.getJSONObject(it) }
        // An entry with no kind reads as an empty string here, so it counts as a question and not
        // a tip.
        val questions = all.filter { it.optString("kind") != "tip" }
        if (questions.isNotEmpty()) {
            T(
                if (questions.size == 1) "The director needs one thing to finish this edit"
                else "The director needs ${questions.size} things to finish this edit",
                12f, W.amber200, Wt.semibold
            )
            // Each question gets the seek and cut-time helpers so it can show and jump to its own
            // moment.
            questions.forEach { q -> AskRow(controller, q, onSeek, timeOf) }
        }

        // Only entries whose kind is exactly "tip" land here, so every ask appears in exactly one
        // of the two lists.
        val tips = all.filter { it.optString("kind") == "tip" }
        if (tips.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().border(1.dp, W.white(0.10f), r8).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Lucide("Lightbulb", 14.dp, W.amber300)
                    T("Next time you film", 12f, W.white(0.85f), Wt.semibold)
                }
                tips.forEach { t ->
                    MomentLine(t, onSeek, timeOf)
                    // optString turns a JSON null into the text "null", so that text is treated
                    // like a blank field.
                    val what = t.optString("what").takeIf { it.isNotBlank() && it != "null" }
                    // One trailing period or exclamation mark is dropped before ". " is added, so
                    // "Hold it steady!" followed by why "light shifts" reads "Hold it steady.
                    // light shifts".
                    val lead = if (what != null) what.replace(Regex("[.!]$"), "") + ". " else ""
                    T(lead + t.optString("why"), 11f, W.white(0.5f), leading = 1.375f)
                    SpecLines(t.optJSONObject("spec"))
                }
            }
        }

        // The plan: one row per moment.
        val rows = plan?.optJSONArray("rows") ?: JSONArray()
        // A null plan or a plan without rows skips the whole section, including the photo lookup.
        if (rows.length() > 0) {
            T("The plan", 12f, W.white(0.85f), Wt.semibold)
            val photos = photosOf(controller)
            // the row whose photo picker is open, keyed by the row's first word id.
            var open by remember { mutableStateOf<String?>(null) }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (j in 0 until rows.length()) {
                    val row = rows.getJSONObject(j)
                    // The row's first word id doubles as its key for the open picker and as the
                    // target passed to pickDirectorPhoto.
                    val bid = row.optString("firstId")
                    Column(
                        Modifier.fillMaxWidth().surface(W.white(0.04f), null, r6).padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // the time, tapped to jump the editor to that moment.
                            T(
                                mmss(row.optDouble("start")),
                                10.5f, W.white(0.45f),
                                modifier = Modifier.width(36.dp).press {
                                    // start is in seconds on the source timeline: 12.5 becomes
                                    // 12500 ms before it is mapped onto the cut.
                                    val out = controller.track.outMs((row.optDouble("start") * 1000).toLong())
                                    // Same fallback as onSeek: a start that was cut away leaves
                                    // the playhead where it is.
                                    controller.seek(out ?: controller.positionMs)
                                }
                            )
                            // The text column takes all the width left after the fixed 36 dp time
                            // column.
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                // Label and words are each clipped to one line to keep every row
                                // the same height.
                                T(row.optString("label"), 11.5f, W.white(0.90f), Wt.semibold, maxLines = 1)
                                T(row.optString("words"), 11f, W.white(0.50f), maxLines = 1)
                            }
                        }
                        // media lists photo ids; each id is looked up in the project's photos, and
                        // ids with no match are skipped with no placeholder.
                        row.optJSONArray("media")?.let { arr ->
                            for (k in 0 until arr.length()) {
                                val ph = photos.firstOrNull { it.optString("id") == arr.optString(k) } ?: continue
                                DataImage(
                                    ph.optString("src"),
                                    Modifier.size(24.dp, 32.dp).clip(RoundedCornerShape(4.dp))
                                        .border(1.dp, W.white(0.20f), RoundedCornerShape(4.dp))
                                )
                            }
                        }
                        // this beat takes a photo, and there are photos to choose: offer the pick.
                        if (row.optBoolean("takesMedia") && photos.isNotEmpty()) {
                            // Pressing this sets this row as the open one, which closes any other
                            // row's picker because only one key is held.
                            T(
                                "Change",
                                10.5f, W.amber200,
                                modifier = Modifier.press { open = bid }
                            )
                        }
                        // the photo picker, right under the open row.
                        if (open == bid) {
                            // An empty spacer padded at the top acts as a 6 dp gap between the row
                            // and its picker.
                            Spacer(Modifier.padding(top = 6.dp))
                            // Up to six thumbnails share each line, all with the same weight and a
                            // 0.8 width-to-height ratio.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                maxItemsInEachRow = 6
                            ) {
                                for (ph in photos) {
                                    Box(
                                        Modifier.weight(1f).aspectRatio(0.8f).clip(RoundedCornerShape(4.dp))
                                            .border(1.dp, W.white(0.20f), RoundedCornerShape(4.dp))
                                            .press {
                                                // The chosen photo is handed to the AI edit state
                                                // for this row, and the picker then closes.
                                                controller.aiEdit.pickDirectorPhoto(bid, ph)
                                                open = null
                                            }
                                    ) { DataImage(ph.optString("src"), Modifier.fillMaxWidth().aspectRatio(0.8f)) }
                                }
                                // empty cells fill the last line so thumbs keep equal widths.
                                val n = photos.size; val rr = (6 - n % 6) % 6
                                // With 8 photos, 8 % 6 is 2, so 6 - 2 gives 4 fillers; with 6
                                // photos, 6 - 0 is 6 and the outer % 6 brings it to 0, so a full
                                // line gets none.
                                repeat(rr) { Box(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
