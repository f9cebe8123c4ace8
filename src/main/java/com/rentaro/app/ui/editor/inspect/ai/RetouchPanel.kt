/*
 * Builds the retouch inspector for one main clip: a Face/Body switch, a multi or single face
 * picker, quick chips, four collapsible sections (skin, face, features, makeup), a Reset button
 * and an apply-to-all control. Every row and switch reads the clip's stored beauty settings, with
 * an empty Beauty used when none exist. Each edit is sent back through write as a modified copy.
 * Local UI state (picked face, part, open sections, offs, makeup tab, scroll requesters) is
 * remembered per c.id, so it starts fresh whenever another clip is inspected.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.hairline
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.MiniSwitch
import com.rentaro.app.ui.editor.inspect.SegSm
import com.rentaro.app.ui.editor.inspect.clipKeyer
import com.rentaro.core.ai.MakeupData
import com.rentaro.core.ai.Reshape
import com.rentaro.core.edit.ApplyAll
import com.rentaro.core.model.Beauty
import com.rentaro.core.model.MainClip
import kotlinx.coroutines.launch
import com.rentaro.core.model.Makeup

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun RetouchPanel(ctl: EditorController, c: MainClip) {
    val ai = VideoAi.of(ctl)
    // Null means nothing is stored for this clip yet. It gates the face check in the effect,
    // makeupLive and the Reset button, while beauty1 gives every read a non-null value.
    val beauty = c.ai?.beauty
    val beauty1 = beauty ?: Beauty()
    val keyer = clipKeyer(ctl, c)
    // Keyed by c.id, so picking another clip clears the picked person and returns to the face
    // part.
    var selFace by remember(c.id) { mutableStateOf<Int?>(null) }
    var part by remember(c.id) { mutableStateOf("face") }
    // Restarts when the clip changes and when beauty switches between absent and present.
    // ensureFaces runs only once the clip has stored settings.
    LaunchedEffect(c.id, beauty != null) {
        ai.loadFaces()
        ai.loadPoses()
        if (beauty != null) ai.ensureFaces()
    }
    val faces = ai.facesHere(c)
    // In single-face mode keep the picked face while it is still on screen, else fall back to the first one.
    val face: Int? = if (beauty1.mode == "single") {
        // For example, with faces [3, 7]: a picked 7 stays 7 and a picked 5 falls back to 3. With
        // no faces on screen the old pick is kept, which may be null.
        selFace?.takeIf { it in faces } ?: faces.firstOrNull() ?: selFace
    } else null

    val skinBase = listOf("clear", "smooth", "whitening", "blemishes").map { item(it) }
    val skinMore = listOf("dewrinkle", "facelift", "even", "plump", "smileLines", "darkCircles").map { item(it) }
    // Uses the items of the first reshape group.
    val faceItems = Reshape.GROUPS[0].items.map { item(it.key) }
    val eyes = group("eyes")
    // Expects group("eyes") to have at least one item, because brightEye is inserted right after
    // its first entry.
    val featureGroups = listOf(
        "Eyes" to listOf(eyes[0], item("brightEye")) + eyes.drop(1),
        "Nose" to group("nose"),
        "Mouth" to listOf(item("teeth")) + group("mouth"),
        "Eyebrows" to group("brows"),
    )
    // Item keys for each section, used by engaged and shownOn to decide whether a section counts
    // as active.
    val keys = mapOf(
        "skin" to (skinBase + skinMore).map { it.key },
        "face" to faceItems.map { it.key },
        "features" to featureGroups.flatMap { (_, items) -> items.map { it.key } },
    )
    val offs = remember(c.id) { mutableStateOf(emptyMap<String, Boolean>()) }
    val makeupEngaged = MakeupData.engaged(beauty1)
    // Skin always starts open, and the other sections start open only if already engaged. Because
    // the value is remembered per clip, later edits do not reopen them.
    val opens = remember(c.id) {
        mutableStateOf(
            mapOf(
                "skin" to true,
                "face" to engaged(keys, beauty1, "face"),
                "features" to engaged(keys, beauty1, "features"),
                "makeup" to makeupEngaged,
            )
        )
    }
    // associateWith keeps insertion order, so the chips below appear as skin, face, features,
    // makeup.
    val requesters = remember(c.id) {
        listOf("skin", "face", "features", "makeup").associateWith { BringIntoViewRequester() }
    }
    val scope = rememberCoroutineScope()
    val makeupTab = remember(c.id) { mutableStateOf("look") }
    val perFace = beauty1.mode == "single" && face != null
    // Makeup for one person: with face 3, the entry "3" in faceMakeup is used if present,
    // otherwise the shared makeup. In multi mode the shared makeup is always used.
    val makeup = (if (perFace) beauty1.faceMakeup[face.toString()] else null) ?: beauty1.makeup
    val makeupLive = beauty != null && makeupEngaged && beauty1.off["makeup"] != true
    // && binds tighter than ||, so this reads makeupLive || (offs.makeup && !makeupEngaged). The
    // switch can therefore show on from local state before any makeup is engaged.
    val makeupOn = makeupLive || offs.value["makeup"] == true && !makeupEngaged

    Column(Modifier.padding(top = 8.dp)) {
        Box(Modifier.padding(bottom = 8.dp)) {
            // Index 1 is Body and index 0 is Face.
            SegSm(listOf("Face", "Body"), if (part == "body") 1 else 0) {
                part = if (it == 1) "body" else "face"
            }
        }
        if (part == "body") {
            BodyPart(ai, c, beauty, beauty1)
            // Leaves the column early, so none of the face controls are built for the body part.
            return@Column
        }
        Column(
            Modifier.padding(bottom = 12.dp).hairline(bottom = true, color = W.white(0.05f)),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SegSm(listOf("Multiple faces", "Single face"), if (beauty1.mode == "single") 1 else 0) {
                // Writes only the new mode and keeps every other setting.
                write(ai, c, beauty1.copy(mode = if (it == 1) "single" else "multi"), null)
            }
            if (beauty1.mode == "single") {
                if (faces.isEmpty()) {
                    // With no face ids at the playhead there is nothing to pick, so only this hint
                    // is shown.
                    T("Select a person first: put the playhead where they are.", 11f, W.zinc500)
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        faces.forEachIndexed { i, id ->
                            val on = face != null && id == face
                            Box(
                                Modifier
                                    .surface(
                                        if (on) W.amber500.a(0.2f) else W.white(0.04f),
                                        if (on) W.amber400.a(0.4f) else W.white(0.08f),
                                        R6,
                                    )
                                    .press(shape = R6) { selFace = id }
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                // People are labelled by their position in faces, not by their id,
                                // so the first entry reads "Person 1".
                                T("Person ${i + 1}", 11f, if (on) W.amber200 else W.zinc300, maxLines = 1)
                            }
                        }
                    }
                }
            }
            // Only one note is shown. A running scan wins over an error, and an error wins over
            // the empty-clip note.
            if (ai.faceStatus == "scanning") {
                T(faceScanNote(ai.faceProgress, ai.faceEtaS), 11f, W.zinc400)
            } else if (ai.faceStatus == "error") {
                T(ai.faceError ?: "The faces could not be found.", 11f, W.zinc400)
            } else if (ai.noFaceIn(c)) {
                T("No face found in this clip.", 11f, W.zinc400)
            }
            Box(Modifier.height(4.dp))
        }
        // Quick chips: open a section and scroll it into view.
        FlowRow(
            Modifier.fillMaxWidth().padding(vertical = 8.dp).hairline(bottom = true, color = W.white(0.05f)),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (key in requesters.keys) {
                // Makeup uses its own on-state, computed above. The other chips share the section
                // check that their switches use.
                val on = if (key == "makeup") makeupOn else shownOn(beauty1, beauty, keys, offs, key)
                Box(
                    Modifier
                        .surface(
                            if (on) W.amber500.a(0.2f) else W.white(0.04f),
                            if (on) W.amber400.a(0.4f) else W.white(0.08f),
                            R6,
                        )
                        .press(shape = R6) {
                            openPart(opens, key, true)
                            // bringIntoView suspends, so it runs in the composition's scope after
                            // the section has been marked open.
                            scope.launch { requesters.getValue(key).bringIntoView() }
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // Capitalises the key for display, for example "features" becomes "Features".
                    T(key.replaceFirstChar { it.uppercase() }, 11f, if (on) W.amber200 else W.zinc300, maxLines = 1)
                }
            }
        }
        OpenSection(
            "Skin",
            opens.value["skin"] == true,
            { openPart(opens, "skin", it) },
            Modifier.bringIntoViewRequester(requesters.getValue("skin")),
            {
                val on = shownOn(beauty1, beauty, keys, offs, "skin")
                MiniSwitch(on) {
                    // Stores off = current on-state, which flips it. Turning an active section off
                    // sets off["skin"] to true, and turning it back on writes false.
                    write(ai, c, beauty1.copy(off = beauty1.off + ("skin" to on)), null)
                    // Turning the section back on also opens it so its sliders are visible.
                    if (!on) openPart(opens, "skin", true)
                }
            },
        ) {
            Column(
                Modifier.alpha(if (shownOn(beauty1, beauty, keys, offs, "skin")) 1f else 0.6f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (item in skinBase) retouchRow(beauty1, keyer, face, ai, c, item)
                for (item in skinMore) retouchRow(beauty1, keyer, face, ai, c, item)
            }
        }
        OpenSection(
            "Face",
            opens.value["face"] == true,
            { openPart(opens, "face", it) },
            Modifier.bringIntoViewRequester(requesters.getValue("face")),
            {
                val on = shownOn(beauty1, beauty, keys, offs, "face")
                MiniSwitch(on) {
                    // Same flip as for skin: off["face"] takes the current on-state.
                    write(ai, c, beauty1.copy(off = beauty1.off + ("face" to on)), null)
                    if (!on) openPart(opens, "face", true)
                }
            },
        ) {
            Column(
                Modifier.alpha(if (shownOn(beauty1, beauty, keys, offs, "face")) 1f else 0.6f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (item in faceItems) retouchRow(beauty1, keyer, face, ai, c, item)
            }
        }
        OpenSection(
            "Features",
            opens.value["features"] == true,
            { openPart(opens, "features", it) },
            Modifier.bringIntoViewRequester(requesters.getValue("features")),
            {
                val on = shownOn(beauty1, beauty, keys, offs, "features")
                MiniSwitch(on) {
                    // Same flip as for skin, stored under off["features"].
                    write(ai, c, beauty1.copy(off = beauty1.off + ("features" to on)), null)
                    if (!on) openPart(opens, "features", true)
                }
            },
        ) {
            Column(
                Modifier.alpha(if (shownOn(beauty1, beauty, keys, offs, "features")) 1f else 0.6f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each feature group gets a small upper-case heading above its rows.
                for ((label, items) in featureGroups) {
                    T(
                        label, 10f, W.zinc500,
                        modifier = Modifier.padding(top = 4.dp),
                        tracking = Track.wider,
                        upper = true,
                    )
                    for (item in items) retouchRow(beauty1, keyer, face, ai, c, item)
                }
            }
        }
        OpenSection(
            "Makeup",
            opens.value["makeup"] == true,
            { openPart(opens, "makeup", it) },
            Modifier.bringIntoViewRequester(requesters.getValue("makeup")),
            {
                MiniSwitch(makeupOn) {
                    // The makeup switch passes its live, engaged and local states to mkToggle,
                    // which decides what to write and whether to open the section.
                    mkToggle(makeupOn, makeupLive, beauty1, makeupEngaged, offs, ai, c, opens)
                }
            },
        ) {
            // Falls back to an empty Makeup when neither a per-face nor a shared makeup is stored.
            RetouchSection(makeupLive, makeupEngaged, makeup ?: Makeup(), perFace, beauty1, face, ai, c, makeupTab)
        }
        // Reset is offered only once settings are stored.
        if (beauty != null) {
            Row(
                Modifier
                    .padding(top = 12.dp)
                    .surface(W.white(0.05f), W.white(0.08f), R6)
                    .press(shape = R6) { write(ai, c, Beauty(mode = beauty1.mode), null) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Lucide("RotateCcw", 12.dp, W.zinc300)
                T("Reset", 11f, W.zinc300, maxLines = 1)
            }
        }
        // Apply-to-all is shown only when the track has more than one clip.
        if (ctl.track.clips.size > 1) {
            com.rentaro.app.ui.editor.inspect.ApplyAll(ApplyAll.has(c, ApplyAll.Kind.RETOUCH)) {
                // Copies this clip's retouch onto the clip list in one edit. The lambda then ends
                // with ApplyAll.count for the updated clips as its value.
                ctl.track.editClips { list -> ApplyAll.apply(list, c.id, ApplyAll.Kind.RETOUCH) }
                ApplyAll.count(ctl.track.clips, c.id, ApplyAll.Kind.RETOUCH)
            }
        }
    }
    Wt.bold
}
