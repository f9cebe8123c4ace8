/*
 * Builds the editor panel where a user tunes an automatic edit: each section reads the edit's
 * planned render and info JSON plus the project's stored choices, and writes changes back through
 * the controller's aiEdit callbacks as immutable copies. Nothing shows until a render exists;
 * which sections appear depends on the look id, the info flags and what the render holds. The
 * photos-and-clips section runs a two-step flow: an Add clip press stores a placingId, then a
 * scene chip places that media and clears placingId, placingScene and placingAsk. The scenes
 * section edits a per-look "edits" JSON (styles, addedCuts, removedCuts, moves), with every write
 * going through editsPatch.
 */
@file:JvmName("AiEditPanelKt")
@file:JvmMultifileClass

package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.style.SelectRow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import org.json.JSONArray
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.AsapMono
import com.rentaro.app.ui.design.RentaroShapes
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.MonoLabel
import com.rentaro.app.ui.editor.graphics.Spinner
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.rentaroOutlinedTextFieldColors
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.ColorField
import com.rentaro.app.ui.editor.style.Section
import com.rentaro.app.ui.editor.style.SiteSegmented
import com.rentaro.app.ui.editor.style.ToggleRow
import com.rentaro.core.model.AiCustom
import org.json.JSONObject
import java.util.Locale

/**
 * Font size shared by the grey help lines under each control.
 */
private const val HELP = 10.5f
const val MEDIA_MAX = 12
private const val NUDGE = 40
/**
 * Step for the scene pieces' − and + buttons; each result is rounded to hundredths and clamped to
 * 0.4..2.0.
 */
private const val SCALE_STEP = 0.1

/**
 * Display label for each track key; "visual" reads as B-roll and "transition" as Cut.
 */
internal val TRACKS = mapOf(
    "story" to "Story", "camera" to "Camera", "graphic" to "Graphic", "visual" to "B-roll",
    "sound" to "Sound", "music" to "Music", "transition" to "Cut", "ink" to "Drawn", "plate" to "Plate",
)

/**
 * Maps an ask's icon key to a Lucide icon name; the media section falls back to "Camera" for keys
 * not listed here.
 */
internal val ASK_ICON = mapOf(
    "photo" to "ImagePlus", "clip" to "Video", "work" to "Film", "screen" to "Smartphone",
    "logo" to "Award", "tip" to "Lightbulb", "avatar" to "Camera", "phone" to "Phone",
    "name" to "Store", "handle" to "AtSign",
)

// Seconds as M:SS.
fun mmss(s: Double): String {
    // Negative input clamps to zero, so the result is never a negative time. Example: 125.7 gives
    // 125.7/60 = 2.095, truncated to 2, and 125.7 % 60 = 5.7, truncated to 5 and padded, giving
    // "2:05". Locale.ROOT keeps the digits ASCII.
    val t = maxOf(0.0, s)
    return "${(t / 60).toInt()}:${String.format(Locale.ROOT, "%02d", (t % 60).toInt())}"
}

/* ─────────────────────────────── panel ─────────────────────────────── */

@Composable
fun AiEditPanel(ctl: EditorController) {
    // The render gates the whole panel: while it is null only the placeholder line shows and no
    // section is composed.
    val ae = ctl.aiEdit
    val project = ctl.project
    val v = ae.render
    if (v == null) {
        T("The edit's choices show here once it is planned.", 11f, W.Zinc400, leading = 1.375f)
        return
    }
    val ed = project.aiEdit
    val custom = ed.custom
    val info = ae.info
    val lookId = ae.lookId
    // Only the "chamak" look gets the Director, photos-and-clips and details sections.
    val isChamak = lookId == "chamak"
    // Open or closed state per section key, kept for this composition only; a key not yet in the
    // map reads as closed, so every section starts collapsed.
    val open = remember { mutableStateMapOf<String, Boolean>() }
    fun isOpen(k: String) = open[k] ?: false
    fun toggle(k: String) { open[k] = !isOpen(k) }

    // The Reset button shows only when something differs from the plan, and graphicsOff counts
    // because it lives outside AiCustom.
    val changed = custom.customised || ed.graphicsOff

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Header: lede + reset.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                "Make this edit yours. Each choice starts from what the edit planned and stays when you change the look.",
                HELP,
                W.Zinc500,
                modifier = Modifier.weight(1f),
                leading = 1.375f,
            )
            if (changed) {
                // One copy replaces every custom choice with a fresh AiCustom and turns animated
                // moments back on, undoing both kinds of change together.
                Row(
                    Modifier.press(onClick = { ae.aiEdit { it.copy(custom = AiCustom(), graphicsOff = false) } }),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide("RotateCcw", 12.dp, W.Zinc400)
                    T("Reset", 10f, W.Zinc400, Wt.Semibold)
                }
            }
        }

        // The sections, each shown only when it applies.
        if (isChamak) {
            Section("Director", isOpen("dir"), { toggle("dir") }) {
                DirectorSection(ctl, info)
            }
            Section("Your photos & clips", isOpen("media"), { toggle("media") }) {
                ChamakMedia(ctl)
            }
        }
        // The notes section appears only when info holds a notes object whose own "notes" array
        // has at least one entry.
        info?.optJSONObject("notes")?.let { notes ->
            if ((notes.optJSONArray("notes")?.length() ?: 0) > 0) {
                Section("Director's notes", isOpen("notes"), { toggle("notes") }) {
                    DirectorNotes(ctl, notes, info)
                }
            }
        }
        Section("Hook title", isOpen("hook"), { toggle("hook") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Turning the hook off also clears any typed hook, so turning it back on starts
                // from the planned title shown as placeholder.
                ToggleRow("Show the hook title", !custom.hookOff,
                    onChange = { on -> ae.custom { it.copy(hookOff = !on, hook = null) } })
                if (!custom.hookOff) {
                    // The placeholder is the analysis JSON's hook.text; a parse failure or a blank
                    // text leaves the field with no placeholder, and input is cut at 48
                    // characters.
                    CardText(
                        value = custom.hook,
                        placeholder = ed.analysis?.let { runCatching { JSONObject(it).optJSONObject("hook")?.optString("text") }.getOrNull() }
                            ?.takeIf { it.isNotBlank() },
                        maxLen = 48,
                        onChange = { s -> ae.custom { it.copy(hook = s) } },
                    )
                    T("Up to 8 words over the first seconds. Clear it to use the planned title.",
                        HELP, W.Zinc500, leading = 1.375f)
                }
            }
        }
        Section("Zooms", isOpen("zoom"), { toggle("zoom") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("Zooms and camera moves on your footage", HELP, W.Zinc500)
                // The directed JSON may carry a paceZoom; only "subtle" or "strong" count, and
                // anything else leaves pace null.
                val dir = ed.directed?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() }
                val pace = dir?.optString("paceZoom")?.takeIf { it == "subtle" || it == "strong" }
                // The null at index 2 stands for Planned, so choosing it stores null and lets the
                // director's pace apply again.
                val zopt = listOf("off", "subtle", null, "strong")
                // The selection shows the user's zoom, or the pace when none is stored. Example:
                // zoom null and pace "strong" selects index 3; both null selects index 2
                // (Planned); a value outside the list gives -1, raised to 0 (Off).
                SiteSegmented(
                    listOf("Off", "Subtle", "Planned", "Strong"),
                    selected = maxOf(zopt.indexOf(custom.zoom ?: pace), 0),
                    onSelect = { i -> ae.custom { it.copy(zoom = zopt[i]) } },
                )
                // Shows only while the selection comes from the pace rather than from the user.
                if (custom.zoom == null && pace != null) {
                    T("Set by the director's pace. Pick one to choose your own.",
                        HELP, W.Zinc500, leading = 1.375f)
                }
            }
        }
        Section("B-roll", isOpen("broll"), { toggle("broll") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ToggleRow("Stock clips over the talk", custom.broll,
                    onChange = { on -> ae.custom { it.copy(broll = on) } })
                // The note shows only when no planned search is laid out as a cover.
                val searches = ed.analysis?.let { runCatching { JSONObject(it).optJSONArray("searches") }.getOrNull() }
                // True when any planned search object has layout "cover"; a missing or unparsable
                // searches array counts as no cover.
                val hasCover = searches != null &&
                    (0 until searches.length()).any { searches.optJSONObject(it)?.optString("layout") == "cover" }
                // The warning appears only when stock clips are switched on but nothing was
                // planned to use them.
                if (!hasCover && custom.broll) T("This edit found no stock clips for your video.",
                    HELP, W.Zinc500, leading = 1.375f)
                ToggleRow("Stock photos and clips in scenes", custom.stock,
                    onChange = { on -> ae.custom { it.copy(stock = on) } })
                if (!custom.stock) T(
                    "No stock photo or clip anywhere in this edit, its scenes included: for TV, OTT and other work that needs every picture cleared. Add your own in Media.",
                    HELP, W.Zinc500, leading = 1.375f)
            }
        }
        // Counts the render's graphics; with none the whole section is left out.
        val gfx = v.optJSONArray("graphics")
        val gfxN = gfx?.length() ?: 0
        if (gfxN > 0) {
            Section("Animated moments", isOpen("moments"), { toggle("moments") }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This toggle writes graphicsOff on the edit itself, not on the custom
                    // choices, which is why the header reset clears it separately.
                    ToggleRow("Show animated moments", !ed.graphicsOff,
                        onChange = { on -> ae.aiEdit { it.copy(graphicsOff = !on) } })
                    T("$gfxN in this edit. Swap or remove each one in the Motion tab on the left.",
                        HELP, W.Zinc500, leading = 1.375f)
                }
            }
        }
        // Only an explicit silent=true hides this section; a null info or a missing flag still
        // shows it.
        if (info?.optBoolean("silent") != true) {
            Section("Sound effects", isOpen("sfx"), { toggle("sfx") }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ToggleRow("The edit's sound effects", custom.sounds,
                        onChange = { on -> ae.custom { it.copy(sounds = on) } })
                    T("Whooshes and hits on the cuts. Your own sounds stay, and the music is in the Audio tab.",
                        HELP, W.Zinc500, leading = 1.375f)
                }
            }
        }
        Section("Closing card", isOpen("cta"), { toggle("cta") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The planned call to action; blank text and the literal text "null" both count as
                // no plan.
                val planned = info?.optString("cta")?.takeIf { it.isNotBlank() && it != "null" }
                // On unless the user turned it off, or there is neither a planned nor a typed
                // text. Example: planned null and cta "Follow me" gives on; planned null and cta
                // null gives off.
                val ctaOn = !(custom.ctaOff || (planned == null && custom.cta == null))
                ToggleRow("Show the closing card", ctaOn,
                    onChange = { on -> ae.setCtaShown(planned, on) })
                if (ctaOn) {
                    CardText(
                        value = custom.cta,
                        placeholder = planned,
                        maxLen = 48,
                        onChange = { s -> ae.setCtaText(planned, s) },
                    )
                }
                T("Your call to action over the last seconds.",
                    HELP, W.Zinc500, leading = 1.375f)
            }
        }
        // The accent falls back from the user's colour, to the info accent when it starts with
        // "#", to a fixed yellow.
        Section("Colour", isOpen("colour"), { toggle("colour") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val accent = custom.accent ?: info?.optString("accent")?.takeIf { it.startsWith("#") } ?: "#FFD400"
                // Reset clears only the user's accent so the planned one returns, and the reset
                // control is offered only while a user accent is stored.
                ColorField(
                    "Key words", accent,
                    onChange = { h -> ae.custom { it.copy(accent = h) } },
                    onReset = { ae.custom { it.copy(accent = null) } },
                    resetting = custom.accent != null,
                )
                T("Colours the key words, the hook's main word and the look's highlights.",
                    HELP, W.Zinc500, leading = 1.375f)
            }
        }
        // Only the "kesar" look gets its own style section.
        if (lookId == "kesar") {
            Section("Kesar style", isOpen("kesar"), { toggle("kesar") }) {
                KesarStyle(ctl)
            }
        }
        if (isChamak) {
            Section("Your details", isOpen("details"), { toggle("details") }) {
                ChamakDetails(ctl)
            }
        }
        // The scenes section needs a plan object in the render; without one it is left out.
        v.optJSONObject("plan")?.let { plan ->
            Section("Scenes", isOpen("scenes"), { toggle("scenes") }) {
                ScenesPanel(ctl, plan, info)
            }
        }
    }
}

/**
 * Text field whose local state follows the stored value: the LaunchedEffect copies value in each
 * time it changes, so an outside reset empties the field. Each edit is cut to maxLen before being
 * kept and passed to onChange, so callers never see longer text, and clearing the field sends an
 * empty string rather than null.
 */
@Composable
fun CardText(
    value: String?,
    placeholder: String?,
    maxLen: Int,
    onChange: (String) -> Unit,
) {
    // Local copy of the text, reset when the stored value changes.
    val text = remember { androidx.compose.runtime.mutableStateOf(value ?: "") }
    androidx.compose.runtime.LaunchedEffect(value) { text.value = value ?: "" }
    androidx.compose.material3.OutlinedTextField(
        value = text.value,
        onValueChange = { s -> text.value = s.take(maxLen); onChange(text.value) },
        placeholder = placeholder?.let {
            { Text(it, fontSize = 14.sp, color = W.Zinc600) }
        },
        textStyle = TextStyle(fontSize = 14.sp, color = W.Zinc200),
        singleLine = true,
        shape = RentaroShapes.small,
        colors = rentaroOutlinedTextFieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}

// Your own photos and clips, and where the edit places them.
@Composable
fun ChamakMedia(c: EditorController) {
    // Media section for the chamak look; it reads info's "mine" list and the edit's mediaCue and
    // placing fields.
    val ae = c.aiEdit
    val ed = c.project.aiEdit
    // Runs once on entry; bump is called only when ensureInfo reports true.
    appearEffect { ok ->
        if (ok) { if (ae.ensureInfo()) c.bump() }
    }
    // A null list means the media is still being read and shows a spinner; an empty list shows no
    // rows.
    val mine = ae.info?.optJSONArray("mine")

    // Starts placing one item: it records its id and vertical and turns mediaCue on, except while
    // planning is in progress, when mediaCue keeps its current value.
    fun startPlacing(id: String, vertical: String) {
        ae.aiEdit {
            it.copy(
                mediaCue = if (it.planning) it.mediaCue else true,
                placingId = id, placingVertical = vertical,
            )
        }
        c.bump()
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The photos and clips the edit shows, then where it places them.
        ChamakPhotos(c)
        if (mine == null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Spinner(12.dp, W.Zinc400); MonoLabel("Reading your media")
            }
        } else if (mine.length() > 0) {
            for (i in 0 until mine.length()) {
                // Entries that are not JSON objects are skipped.
                val m = mine.optJSONObject(i) ?: continue
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Lucide(if (m.optString("kind") == "video") "Video" else "ImagePlus",
                        13.dp, W.Zinc500)
                    // Each row shows the item's number and its time as M:SS.
                    Text("${m.optInt("n")} ${mmss(m.optDouble("t"))}", color = W.Zinc200,
                        fontFamily = AsapMono, fontSize = 9.5.sp, modifier = Modifier.width(52.dp))
                    // An empty label falls back to "Yours".
                    Text(m.optString("label").ifEmpty { "Yours" }, color = W.Zinc400,
                        fontSize = 10.5.sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(end = 8.dp))
                    Text("Add clip", color = W.Zinc400, fontSize = 10.sp,
                        fontWeight = Wt.Semibold,
                        modifier = Modifier.press(onClick = {
                            startPlacing(m.optString("id"), m.optString("vertical"))
                        }))
                }
            }
        }
        val cue = ed.mediaCue
        // Changing this writes mediaCue on the edit and then bumps the controller.
        ToggleRow(
            "Add your photos & clips where they fit",
            cue,
            onChange = { on -> ae.aiEdit { it.copy(mediaCue = on) }; c.bump() },
        )
        Text(
            if (cue) "The edit places Add clip cues at the scenes that fit your clips. Each one takes a cut: count, length and order stay fixed."
            else "Yours land only where you add them with Add clip. Turn this on to let the edit place them.",
            fontSize = 11.sp, color = W.Zinc500, lineHeight = 11.sp * 1.375f,
        )

        // The placing box shows only while a placingId is set.
        val placing = ed.placingId
        if (placing != null) {
            // Looks up directed.cues.findmedia.scenes[placingScene]; with no directed JSON, a
            // parse failure or any missing step, scene is null and the box shows without a time.
            val scene = runCatching {
                JSONObject(ed.directed ?: return@runCatching null).optJSONObject("cues")
                    ?.optJSONObject("findmedia")?.optJSONArray("scenes")?.optJSONObject(ed.placingScene)
            }.getOrNull()
            val askList = scene?.optJSONArray("ask")
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RentaroShapes.small)
                    .background(W.WhiteF4)
                    .border(width = 1.dp, color = W.WhiteF6, shape = RentaroShapes.small)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (scene != null) "Placing your clip at ${mmss(maxOf(0.0, scene.optDouble("t")))}"
                        else "Placing your clip",
                        fontSize = 10.sp, color = W.Zinc400, modifier = Modifier.weight(1f),
                    )
                    // Cancel clears the same three fields that a successful placement clears in
                    // PlaceCopy, ending the placing flow.
                    Text("Cancel", fontSize = 10.sp, color = W.Zinc500,
                        modifier = Modifier.press(onClick = {
                            ae.aiEdit { it.copy(placingId = null, placingScene = 0, placingAsk = null) }
                            c.bump()
                        }))
                }
                // Copy 0 is the general chip, checked against both media slots of the scene.
                PlaceCopy(scene, 0, placing, c)
                if (askList != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Or an idea:", fontSize = 10.sp, color = W.Zinc500)
                        for (i in 0 until askList.length()) {
                            // Each ask entry is an index used twice: as the copy number for
                            // PlaceCopy and as the position in placingAsk for the capture idea.
                            val ix = askList.optInt(i)
                            PlaceCopy(scene, ix, placing, c)
                            ae.placingAsk?.getOrNull(ix)?.let { a ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Lucide(ASK_ICON[a.icon] ?: "Camera", 12.dp, W.Zinc500)
                                    // Starts a capture for that idea, using "shot" when the ask
                                    // names no step.
                                    Text("Get this", color = W.Zinc400, fontSize = 10.sp,
                                        fontWeight = Wt.Semibold,
                                        modifier = Modifier.press(onClick =
                                            { ae.startCapture(a.step ?: "shot", a.claim, "nearby") }))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// A chip that places the picked clip at a scene.
@Composable
fun PlaceCopy(scene: JSONObject?, copy: Int, placing: String, c: EditorController) {
    // Chip that drops the media being placed onto a scene. The scene's "media" array holds slots 1
    // and 2, each an array of media ids; copy 0 checks both slots, while copy 1 or 2 checks only
    // that slot.
    val ae = c.aiEdit
    fun onPick() {
        val sc = scene ?: return
        // Counts ids already in the checked slots. Example: slot 1 holds one id and slot 2 one id,
        // so copy 0 counts 2 and is full, while copy 1 counts 1 and still has room.
        val copies = (1..2).filter { copy == 0 || it == copy }
            .sumOf { (sc.optJSONArray("media")?.optJSONArray(it)?.length() ?: 0) }
        if (copies >= 2) return
        // The scene time in seconds becomes milliseconds, clamped at zero, and is then snapped
        // with snapToCutDrag before placing.
        val baseMs = maxOf(0.0, sc.optDouble("t")) * 1000
        val start = ae.ctl.snapToCutDrag(baseMs)
        // When no placeable media comes back, the press does nothing and placing stays active.
        val next = ae.ctl.placeableMediaIn(placing, start) ?: return
        ae.ctl.placeGeneratedMediaAt(placing, start, next.first, next.second)
        // After a placement the placing state is cleared, so the placing box closes.
        ae.aiEdit { it.copy(placingId = null, placingScene = 0, placingAsk = null) }
        c.bump()
    }
    val sc = scene
    // True when the media being placed already sits in one of the checked slots.
    val steered = sc != null && (1..2).filter { copy == 0 || it == copy }
        .any { n ->
            sc.optJSONArray("media")?.optJSONArray(n)
                ?.let { arr -> (0 until arr.length()).any { arr.optString(it) == placing } } == true
        }
    val full = sc != null && (1..2).filter { copy == 0 || it == copy }
        .sumOf { (sc.optJSONArray("media")?.optJSONArray(it)?.length() ?: 0) } >= 2
    // The "already here" case wins over the full case; only the "Here" state gets a click handler.
    val (label, dim, click) = when {
        steered -> Triple("On this scene", true, null as (() -> Unit)?)
        full -> Triple("No room at this scene", true, null as (() -> Unit)?)
        else -> Triple("Here", false, ::onPick)
    }
    val base = Modifier
        .clip(RentaroShapes.small)
        .background(W.White08)
        .border(width = 1.dp, color = W.WhiteF6, shape = RentaroShapes.small)
        .padding(horizontal = 8.dp, vertical = 4.dp)
    // Only a chip with a handler gets the press modifier, so dimmed chips ignore taps.
    val chip = if (click != null) base.press(onClick = click) else base
    Text(
        label, fontFamily = AsapMono, fontSize = 10.sp, letterSpacing = 1.2.sp,
        color = if (dim) W.Zinc500 else W.Zinc200,
        modifier = chip,
    )
}

// Runs the effect once, when first composed.
@Composable
fun appearEffect(effect: (Boolean) -> Unit) {
    // Keyed on Unit, so the effect runs once each time the caller enters composition, and it is
    // always passed true.
    androidx.compose.runtime.LaunchedEffect(Unit) { effect(true) }
}

/* ---- scenes ---- */

/** Scenes UI — split/join cuts, per-piece hide/behind/nudge/scale, and per-scene style picker. */
@Composable
internal fun ScenesPanel(controller: EditorController, plan: JSONObject, info: JSONObject?) {
    // Lists the plan's scenes with their style picker, split and join controls, and per-piece
    // moves, all stored in the current look's edits JSON.
    val ai = controller.aiEdit
    // Without a look id there is nowhere to store edits, so nothing is drawn.
    val lookId = ai.lookId ?: return
    // Reads the "edits" object from the JSON stored for this look; missing or unparsable data
    // gives an empty object.
    val edits = controller.project.aiEdit.looks[lookId]?.let { runCatching { JSONObject(it) }.getOrNull() }?.optJSONObject("edits") ?: JSONObject()
    // Hidden words are dropped, so every index below counts only visible words.
    val words = (controller.project.transcript?.words ?: emptyList()).filter { !it.hidden }
    val idxById = words.withIndex().associate { (i, w) -> w.id to i }
    val scenes = plan.optJSONArray("scenes") ?: JSONArray()
    val styles = info?.optJSONArray("styles")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()
    // Whether a cut-out pack file exists; cut styles cannot be chosen until it does.
    val packHas = controller.project.matte?.packFile != null
    // The scene whose pieces are expanded; only one scene is open at a time.
    var pickedScene by remember { mutableStateOf<String?>(null) }

    @Composable
    fun Btn(label: String, enabled: Boolean = true, onClick: () -> Unit) {
        // A disabled button is drawn at 0.4 alpha, and enabled is also passed to press.
        Box(
            Modifier.alpha(if (enabled) 1f else 0.4f).surface(Color.Transparent, W.white(0.12f), R8)
                .press(enabled, shape = R8, onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) { T(label, 10f, W.zinc200, Wt.semibold, maxLines = 1) }
    }

    // Applies a change to the look's edits.
    fun patch(fn: (JSONObject) -> Unit) {
        // fn changes the current edits in place, and the same object is returned to editsPatch.
        ai.editsPatch { e -> fn(e); e }
    }

    // Builds a "start-end" label in seconds, from the first word's start to the start of the word
    // at b's index. An unknown a uses index 0 and an unknown b uses a's index. Example: a at index
    // 3 starting at 2000 ms and b at index 7 starting at 5400 ms gives "2.0-5.4s".
    fun text(a: String, b: String): String {
        val ia = idxById[a] ?: 0; val ib = idxById[b] ?: ia
        val tail = words.lastOrNull()
        val s = words.getOrNull(ia)?.let { it.startMs / 1000.0 } ?: ia.toDouble()
        val e = if (ib >= words.size) (tail?.let { it.endMs / 1000.0 } ?: s) else (words.getOrNull(ib)?.let { it.startMs / 1000.0 } ?: s)
        return String.format(Locale.ROOT, "%.1f-%.1fs", s, e)
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("Scenes (${scenes.length()})", 11f, W.zinc300, Wt.semibold, Modifier.weight(1f))
            // Resetting replaces all of this look's scene edits with an empty object; the button
            // is disabled while there are none.
            Btn("Reset scenes", edits.length() > 0) { ai.editsPatch { JSONObject() } }
        }

        for (s in 0 until scenes.length()) {
            val sc = scenes.getJSONObject(s)
            val sid = sc.optString("id")
            // The user's style id for this scene; an empty string counts as none.
            val picked = edits.optJSONObject("styles")?.optString(sid)?.takeIf { it.isNotEmpty() }
            val last = sc.optString("lastWord")
            // True when the cut after this scene is in addedCuts, so the button offers Unsplit
            // instead of Join.
            val herd = edits.optJSONArray("addedCuts")?.let { arr -> (0 until arr.length()).any { arr.optString(it) == last } } ?: false
            // The split point is the middle visible word. Example: first word at index 10 and last
            // at 15 gives u = 5 and mid at index 12; a one-word scene gives u = 0 and no Split
            // button.
            val a = idxById[sc.optString("firstWord")] ?: 0
            val u = (idxById[last] ?: a) - a
            val mid = if (u >= 1) words.getOrNull(a + u / 2)?.id else null
            val pieces = sc.optJSONArray("pieces") ?: JSONArray()

            Column(modifier = Modifier.fillMaxWidth().surface(W.zinc900.a(0.7f), shape = R8).padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the time seeks to outMs of the scene start plus 10 ms (start 3.2
                    // gives 3210 ms), or stays at the current position when outMs returns null.
                    T(String.format("%.1fs", sc.optDouble("start")), 10f, W.zinc400, Wt.Normal, Modifier.press(onClick = { controller.seek(controller.track.outMs(((sc.optDouble("start") + 0.01) * 1000).toLong()) ?: controller.positionMs) }), true)
                    T(text(sc.optString("firstWord"), sc.optString("lastWord")), 10f, W.zinc300, modifier = Modifier.weight(1f), maxLines = 1)
                    val pinned = sc.optString("pinned")
                    if (pinned.isNotEmpty()) {
                        // A caption-hiding ink that overlaps this scene.
                        val motion = pinned != "graphic" && (plan.optJSONObject("host")?.optJSONArray("inks")?.let { inks ->
                            (0 until inks.length()).any { k ->
                                val ink = inks.optJSONObject(k)
                                ink != null && ink.optBoolean("hideCaptions") &&
                                    sc.optDouble("start") < ink.optDouble("end") - 0.05 &&
                                    sc.optDouble("end") > ink.optDouble("start") + 0.05
                            }
                        } ?: false)
                        T(if (pinned == "graphic") "plain under a moment" else if (motion) "plain under a canvas" else "plain under a callout", 9.5f, W.amber300.a(0.8f))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The Auto entry names the scene's planned style, falling back to its raw id
                    // and then to an empty label.
                    val autoStyle = styles.firstOrNull { it.optString("id") == sc.optJSONObject("style")?.optString("id") }
                    // Styles marked starterOnly are left out of the choices.
                    val options = styles.filter { !it.optBoolean("starterOnly") }
                    val items = listOf("Auto (${autoStyle?.optString("label") ?: sc.optJSONObject("style")?.optString("id") ?: ""})") +
                        options.map { it.optString("label") + if (!packHas && it.optBoolean("cut") && picked != it.optString("id")) " (once the cut-out is in)" else "" }
                    // The index is offset by one because Auto sits at 0; an unknown or missing
                    // pick gives -1 + 1 = 0, i.e. Auto.
                    val selected = options.indexOfFirst { it.optString("id") == picked } + 1
                    Box(Modifier.weight(1f)) {
                        SelectRow(label = null, options = items, selected = selected,
                            onSelect = { i ->
                                // Cut-out styles can't be picked until the cut-out is in.
                                if (i == 0 || packHas || !options[i - 1].optBoolean("cut")) {
                                    patch { e ->
                                        val m = e.optJSONObject("styles") ?: JSONObject()
                                        if (i == 0) m.remove(sid) else m.put(sid, options[i - 1].optString("id"))
                                        e.put("styles", m)
                                    }
                                }
                            })
                    }
                    // Split appends the middle word's id to addedCuts, creating the array when
                    // absent.
                    if (mid != null) Btn("Split") {
                        patch { e ->
                            val ar = e.optJSONArray("addedCuts") ?: JSONArray(); ar.put(mid); e.put("addedCuts", ar)
                        }
                    }
                    // The last scene has no cut after it, so it gets neither Join nor Unsplit.
                    if (s < scenes.length() - 1) {
                        if (herd) Btn("Unsplit") {
                            patch { e ->
                                val arr = e.optJSONArray("addedCuts") ?: JSONArray()
                                // Rebuilds addedCuts without every entry equal to this scene's
                                // last word.
                                val kept = ArrayList<String>(); for (i in 0 until arr.length()) kept.add(arr.optString(i))
                                e.put("addedCuts", JSONArray(kept.filter { it != last }))
                            }
                        }
                        else Btn("Join") {
                            // Join records this scene's last word in removedCuts.
                            patch { e ->
                                val ar = e.optJSONArray("removedCuts") ?: JSONArray(); ar.put(last); e.put("removedCuts", ar)
                            }
                        }
                    }
                    // Toggles this scene's pieces open, and opening it closes any other open
                    // scene.
                    if (pieces.length() > 0) Btn(if (pickedScene == sid) "Done" else "Pieces ${pieces.length()}") { pickedScene = if (pickedScene == sid) null else sid }
                }
                if (pickedScene == sid) {
                    for (p in 0 until pieces.length()) {
                        val pc = pieces.getJSONObject(p)
                        val key = pc.optString("key")
                        // The piece's stored move, or an empty one when none is stored.
                        val mv = edits.optJSONObject("moves")?.optJSONObject(key) ?: JSONObject()

                        // Applies a change to this piece's move and stores it under edits.moves.
                        fun set(fn: (JSONObject) -> Unit) {
                            patch { e ->
                                val moves = e.optJSONObject("moves") ?: JSONObject()
                                val next = JSONObject(mv.toString())
                                fn(next)
                                moves.put(key, next)
                                e.put("moves", moves)
                            }
                        }

                        FlowRow(modifier = Modifier.padding(start = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            T(pc.optString("pieceId"), 10f, W.zinc400, modifier = Modifier.width(80.dp), maxLines = 1)
                            Btn(if (mv.optBoolean("hidden")) "Show" else "Hide") { set { it.put("hidden", !mv.optBoolean("hidden")) } }
                            // A layer stored in the move overrides the piece's own layer.
                            val iBehind = (mv.optString("layer").ifEmpty { pc.optString("layer") }) == "behind"
                            Btn(if (iBehind) "To front" else "Behind me") { set { it.put("layer", if (iBehind) "front" else "behind") } }
                            // Each arrow press nudges the offset by 40, negative for left and up,
                            // starting from 0 when unset.
                            Btn("←") { set { it.put("dx", mv.optDouble("dx", 0.0) - 40) } }
                            Btn("→") { set { it.put("dx", mv.optDouble("dx", 0.0) + 40) } }
                            Btn("↑") { set { it.put("dy", mv.optDouble("dy", 0.0) - 40) } }
                            Btn("↓") { set { it.put("dy", mv.optDouble("dy", 0.0) + 40) } }
                            // Scale steps by 0.1 from a default of 1.0, rounded to hundredths and
                            // clamped. Example: 1.0 goes to 0.9; 0.45 gives 0.35 and clamps to
                            // 0.4; on + 1.95 gives 2.05 and clamps to 2.0.
                            Btn("−") { set { it.put("scale", max(0.4, ((mv.optDouble("scale", 1.0) - SCALE_STEP) * 100).roundToLong() / 100.0)) } }
                            Btn("+") { set { it.put("scale", min(2.0, ((mv.optDouble("scale", 1.0) + SCALE_STEP) * 100).roundToLong() / 100.0)) } }
                            // Reset removes this piece's move entirely and is offered only while
                            // one is stored.
                            if (edits.optJSONObject("moves")?.has(key) == true) Btn("Reset") { patch { e -> e.optJSONObject("moves")?.remove(key) } }
                        }
                    }
                }
            }
        }
    }
}
