/*
 * Lets the user upload their own font files, keep up to a fixed number on the device, and pick one
 * for captions. CustomFontsBlock holds the screen's state in remembered values and loads the list
 * once through refresh. It sends uploads, selections and deletions through CustomFonts, whose
 * suspend calls run on the IO dispatcher. An upload goes from the picker, through pickFont filling
 * pending, to the naming form and then confirm. confirm calls upload, which converts the bytes to
 * sfnt, writes the file, registers it and appends it to a JSON index in shared preferences.
 * Selecting registers the stored file again before onSelect reports its family, and deleting
 * removes the file and its index entry.
 */
package com.rentaro.app.ui.editor.style

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import kotlinx.coroutines.launch
import android.content.Context

/**
 * MIME types handed to the system document picker as its filter. application/octet-stream is
 * included so that font files whose provider reports no font type can still be chosen; their
 * contents are checked after picking.
 */
private val FONT_TYPES = arrayOf(
    "font/ttf","font/otf","font/woff","font/woff2","font/sfnt","application/x-font-ttf","application/x-font-otf",
    "application/font-sfnt","application/vnd.ms-opentype","application/font-woff","application/x-font-woff","application/octet-stream",
)

/**
 * Lists the uploaded custom fonts, uploads new ones and picks one of them.
 * [current] is the currently-selected family; [onSelect] sets it, or clears it with null.
 */
@Composable
fun CustomFontsBlock(current: String?, onSelect: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index as last loaded. refresh replaces it, and removeSel edits it in place instead of
    // reloading.
    val fonts = remember { mutableStateOf<List<CustomFonts.Font>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Used as the count's denominator and to decide whether the upload entry shows. It starts at
    // 30, matching CustomFonts' LIMIT, until refresh reads the quota.
    val limit = remember { mutableStateOf(30) }
    // Empty means no error; any non-empty text is shown in red below the list.
    val err = remember { mutableStateOf("") }
    val pending = remember { mutableStateOf<Pair<String, ByteArray>?>(null) } // name + bytes, awaiting a display name
    val pendingName = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    // Id of the font whose selection is running, so that only that row shows a spinner.
    val applying = remember { mutableStateOf<String?>(null) }

    // If reading the index throws, the previous list stays rather than being replaced with
    // nothing. loading is cleared at the end so the list or hint takes the spinner's place.
    suspend fun refresh() {
        fonts.value = runCatching { CustomFonts.list(context) }.getOrElse { fonts.value }
        CustomFonts.quota(context)?.let { limit.value = it.limit }
        loading.value = false
    }
    // Runs once when the block enters composition, since the key Unit never changes.
    LaunchedEffect(Unit) { refresh() }

    // A null uri means the picker was closed without a choice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Checks the file's type, size and contents, then opens the naming form filled in.
        scope.launch { pickFont(context, uri, err, pendingName, pending) }
    }
    // Returns at once while no file is pending, the name is blank or an upload is running, so the
    // keyboard's Done action and the button cannot start two uploads.
    fun confirm() {
        val p = pending.value ?: return
        if (pendingName.value.isBlank() || uploading.value) return
        uploading.value = true; err.value = ""
        scope.launch {
            // The trimmed name is uploaded, so it becomes the font's name and, perhaps with a
            // suffix, its family. Success clears the form and reloads the list and quota; failure
            // shows the thrown message, such as upload's limit or unreadable-file text. uploading
            // is reset on both paths.
            runCatching { CustomFonts.upload(context, p.first, p.second, pendingName.value.trim()) }
                .onSuccess { pending.value = null; pendingName.value = ""; refresh() }
                .onFailure { err.value = it.message ?: "Upload failed" }
            uploading.value = false
        }
    }
    fun applySel(f: CustomFonts.Font) {
        // Tapping the selected font clears the selection without touching its file.
        if (current == f.family) { onSelect(null); return }
        // Set before the launch so the row's spinner appears at once; it is cleared when
        // selectFont finishes, whether it succeeded or failed.
        applying.value = f.id
        scope.launch {
            runCatching { CustomFonts.selectFont(context, f) }
                .onSuccess { onSelect(f.family) }
                .onFailure { err.value = it.message ?: "Could not load font" }
            applying.value = null
        }
    }
    fun removeSel(f: CustomFonts.Font) {
        // Taken from current at the time of the tap, before the coroutine runs.
        val deselect = current == f.family
        scope.launch {
            runCatching { CustomFonts.delete(context, f) }
                .onSuccess {
                    // Filters the shown list locally instead of calling refresh, so the quota is
                    // not read again.
                    fonts.value = fonts.value.filterNot { it.id == f.id }
                    if (deselect) onSelect(null)
                }
        }
    }

    Column {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            T(
                "Custom fonts", 10f, W.zinc600,
                modifier = Modifier.weight(1f),
                tracking = Track.widest,
                upper = true,
            )
            T("${fonts.value.size}/${limit.value}", 10f, W.zinc600)
        }

        when {
            // Branches are checked in order. While loading, only the spinner shows. The hint shows
            // only when there are no fonts and no pending upload, because in that case the naming
            // form below takes its place.
            loading.value -> Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = W.zinc600, strokeWidth = 1.5.dp, modifier = Modifier.size(12.dp))
                T("Loading fonts…", 11f, W.zinc600)
            }
            fonts.value.isNotEmpty() -> Column(Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (f in fonts.value) {
                    val sel = current == f.family
                    Row(
                        Modifier.fillMaxWidth().clip(r12)
                            .background(if (sel) a(W.amber400, 0.08f) else W.white(0.02f))
                            .border(1.dp, if (sel) a(W.amber400, 0.5f) else W.white(0.07f), r12)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(Modifier.weight(1f).press { applySel(f) }) {
                            T(f.name, 13f, W.zinc200, weight = Wt.medium, maxLines = 1)
                            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                T(f.family, 10f, W.zinc600, maxLines = 1)
                                // Checked during composition, on every recomposition of each row.
                                // A font still in the index whose file is gone shows as cloud, and
                                // selecting it fails in ensure.
                                val isCached = CustomFonts.cached(context, f)
                                Box(Modifier.clip(RoundedCornerShape(4.dp))
                                    .background(if (isCached) a(W.green500, 0.1f) else W.zinc800)
                                    .padding(horizontal = 4.dp, vertical = 2.dp)) {
                                    T(if (isCached) "cached" else "cloud", 9f,
                                        if (isCached) W.green400 else W.zinc500, weight = Wt.medium, leading = 1f)
                                }
                            }
                        }
                        when {
                            // The spinner takes the check mark's place while this row is being
                            // applied.
                            applying.value == f.id -> CircularProgressIndicator(color = W.amber400, strokeWidth = 2.dp, modifier = Modifier.size(14.dp))
                            sel -> Lucide("Check", 14.dp, W.amber400)
                        }
                        Box(Modifier.clip(RoundedCornerShape(4.dp)).press(shape = RoundedCornerShape(4.dp)) { removeSel(f) }
                            .padding(4.dp)) {
                            Lucide("Trash2", 12.dp, W.zinc600)
                        }
                    }
                }
            }
            pending.value == null -> T(
                "Upload a .ttf, .otf, .woff, or .woff2 to use any font in your captions.",
                11f, W.zinc700, leading = 1.625f,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        if (pending.value != null) {
            // Same rule as confirm's guard, so the dimmed button and the guard agree.
            val canSave = !uploading.value && pendingName.value.isNotBlank()
            Column(
                Modifier.padding(bottom = 8.dp).fillMaxWidth().clip(r12)
                    .background(W.white(0.03f))
                    .border(1.dp, W.white(0.1f), r12).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                T("Font display name:", 11f, W.zinc400, leading = 1.25f)
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(W.white(0.06f)).border(1.dp, W.white(0.12f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp)) {
                    // Placeholder drawn beneath the field in the same Box while the name is empty.
                    if (pendingName.value.isEmpty()) T("e.g. My Custom Font", 14f, W.zinc600)
                    BasicTextField(
                        value = pendingName.value, onValueChange = { pendingName.value = it }, singleLine = true,
                        textStyle = TextStyle(color = W.white, fontSize = 14.sp, fontFamily = Fonts.geist),
                        cursorBrush = SolidColor(W.amber400),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { confirm() }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f).alpha(if (canSave) 1f else 0.4f).clip(RoundedCornerShape(8.dp))
                        .background(a(W.amber500, 0.9f)).press(enabled = canSave, shape = RoundedCornerShape(8.dp)) { confirm() }
                        .padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                        T(if (uploading.value) "Uploading…" else "Save Font", 12f, W.white, weight = Wt.bold)
                    }
                    Box(Modifier.clip(RoundedCornerShape(8.dp))
                        .border(1.dp, W.white(0.1f), RoundedCornerShape(8.dp))
                        .press(shape = RoundedCornerShape(8.dp)) { pending.value = null; pendingName.value = "" }
                        .padding(horizontal = 12.dp, vertical = 6.dp)) {
                        T("Cancel", 12f, W.zinc400)
                    }
                }
            }
        }

        if (err.value.isNotEmpty()) {
            T(err.value, 11f, W.red400, leading = 1.375f, modifier = Modifier.padding(bottom = 8.dp))
        }

        // The upload entry hides once the shown count reaches the limit. upload also checks the
        // limit itself against the stored index.
        if (fonts.value.size < limit.value) {
            Row(
                Modifier.fillMaxWidth().clip(r12)
                    // dashed rounded outline
                    .drawBehind {
                        val color = W.white(0.12f)
                        val radius = 12.dp.toPx()
                        // Corners of 12dp and a dash pattern of 4dp on and 3dp off, converted to
                        // pixels for the current density.
                        drawRoundRect(
                            color = color,
                            cornerRadius = CornerRadius(radius, radius),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                            ),
                        )
                    }
                    .press(shape = r12) { picker.launch(FONT_TYPES) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
            ) {
                Lucide("Upload", 14.dp, W.zinc500)
                T("  Upload .ttf / .otf / .woff / .woff2", 11f, W.zinc500)
            }
        }
    }
}

/**
 * The user's own fonts, kept on this device: an upload is turned into plain sfnt bytes and stored
 * as its family's font file under [FontFiles]' naming, so the caption renderer's UserFonts finds
 * it by family, and listed in a small index. At most [LIMIT] fonts are kept.
 */
object CustomFonts {
    /** One uploaded font: [name] as the user named it, [family] the name captions use. */
    data class Font(val id: String, val name: String, val family: String)

    /** How many fonts are kept and how many may be. */
    class Quota(val used: Int, val limit: Int)

    /**
     * Cap on stored fonts, enforced in upload and reported by quota.
     */
    private const val LIMIT = 30
    private const val KEY = "fonts"
    /**
     * The index lives in a private shared-preferences file under one key, holding a JSON array of
     * objects with id, name and family.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("rentaro_custom_fonts", Context.MODE_PRIVATE)

    fun list(c: Context): List<Font> {
        // A missing key yields "[]" and unparsable text yields an empty array, so both read as no
        // fonts. Entries are read with getJSONObject and getString, which throw JSONException for
        // a non-object entry or a missing field.
        val arr = runCatching { org.json.JSONArray(prefs(c).getString(KEY, "[]") ?: "[]") }.getOrElse { org.json.JSONArray() }
        return List(arr.length()) { i -> arr.getJSONObject(i).let { Font(it.getString("id"), it.getString("name"), it.getString("family")) } }
    }

    /**
     * Rewrites the whole array each time. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a following list already sees the change.
     */
    private fun save(c: Context, fonts: List<Font>) {
        val arr = org.json.JSONArray()
        fonts.forEach { arr.put(org.json.JSONObject().put("id", it.id).put("name", it.name).put("family", it.family)) }
        prefs(c).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * used is the index's current length; limit is always LIMIT.
     */
    fun quota(c: Context): Quota? = Quota(list(c).size, LIMIT)

    /** Null when [bytes] hold a TrueType/OpenType, WOFF or WOFF2 font that decodes; else why not. */
    fun unreadable(c: Context, bytes: ByteArray): String? =
        if (com.rentaro.core.fonts.Woff.toSfnt(bytes) == null) "This file isn't a font that can be read." else null

    /** Stores the font under [name] (made unique among the kept families) and registers it. */
    suspend fun upload(c: Context, fileName: String, bytes: ByteArray, name: String): Font =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The index is read once here, and save appends the new entry to this snapshot.
            val fonts = list(c)
            // require throws IllegalArgumentException with this message, which confirm shows as
            // the error.
            require(fonts.size < LIMIT) { "You can keep up to $LIMIT fonts. Remove one first." }
            // The stored file holds the sfnt bytes that toSfnt returns, whatever format was
            // uploaded.
            val sfnt = com.rentaro.core.fonts.Woff.toSfnt(bytes) ?: error("$fileName isn't a font that can be read.")
            val taken = fonts.map { it.family }.toSet()
            // Tries name, then "name 2", "name 3" and so on until one is not already a kept
            // family. For the name Inter with Inter and Inter 2 taken, this yields Inter 3. The
            // Font's name stays as typed.
            val family = generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name $it" }.first { it !in taken }
            // Each font is stored and registered at weight 400 only.
            val file = FontFiles.fileOf(c, family, 400)
            // The file is written and registered before the index is saved, so a failure in either
            // step leaves no index entry.
            file.writeBytes(sfnt)
            com.rentaro.render.captions.style.UserFonts.register(family, file, 400)
            // The id is cf followed by the current time in milliseconds written in base 36.
            val font = Font("cf" + System.currentTimeMillis().toString(36), name, family)
            save(c, fonts + font)
            font
        }

    suspend fun delete(c: Context, f: Font) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The boolean result of delete is not checked, and the index entry is removed either way.
        // The index is read again here and the entry is matched by id.
        FontFiles.fileOf(c, f.family, 400).delete()
        save(c, list(c).filterNot { it.id == f.id })
    }

    /** Whether the font's file is on this device. */
    fun cached(c: Context, f: Font): Boolean = FontFiles.isCached(c, f.family, 400)

    /** Registers the font's file with the renderer; fails when the file is gone. */
    suspend fun ensure(c: Context, f: Font): java.io.File = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Uses the same family and weight 400 as upload, so it finds the file that upload wrote.
        val file = FontFiles.fileOf(c, f.family, 400)
        // check throws IllegalStateException with this message, which applySel shows as the error.
        check(file.isFile) { "${f.name} is no longer on this device." }
        // Registers again even when upload already registered the file earlier.
        com.rentaro.render.captions.style.UserFonts.register(f.family, file, 400)
        file
    }

    /** Makes the font ready for the captions to use. */
    suspend fun selectFont(c: Context, f: Font) = ensure(c, f)
}
