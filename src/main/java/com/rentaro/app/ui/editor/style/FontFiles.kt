/*
 * Turns font family names into font files and Compose FontFamily objects, downloading TrueType
 * files on demand and keeping them on disk. registerAll must run first: it stores the application
 * context that composeFamily and prefetch depend on, and hands each cached file it can parse to
 * UserFonts. ensure and prefetch download through the proxy, fall back to the Google Fonts CSS
 * route, write into the fonts directory and register the result. preview writes short per-text
 * subsets into the cache directory instead. The families map memoizes FontFamily objects for both
 * named families and preview files and is shared by every thread that calls in.
 */
package com.rentaro.app.ui.editor.style

import android.content.Context
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.rentaro.render.captions.style.UserFonts
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Font resolution + caching:
 *  • fetches .ttf from a font proxy, falling back to the fonts.gstatic.com URL
 *    extracted from Google's legacy (Firefox-UA) CSS.
 *  • per-text subset for previews, multi-script subset for full downloads.
 *  • disk cache (filesDir/fonts).
 *  • registerAll() restores cached fonts into UserFonts at startup;
 *    ensure() fetches a font the user picked; prefetch() warms in background. */
object FontFiles {

    /** Google Fonts catalog entry. */
    data class GoogleFont(val name: String, val weight: Int, val category: String,
                          val scripts: List<String> = emptyList(), val scriptOnly: Boolean = false)

    // Latin catalog first, then the script-only fonts grouped by script.
    val GOOGLE = listOf(
        GoogleFont("Bebas Neue", 400, "display"),
        GoogleFont("Oswald", 700, "display"),
        GoogleFont("Righteous", 400, "display"),
        GoogleFont("Bungee", 400, "display"),
        GoogleFont("Lilita One", 400, "display"),
        GoogleFont("Russo One", 400, "display"),
        GoogleFont("Archivo Black", 400, "display"),
        GoogleFont("Syne", 800, "display"),
        GoogleFont("Teko", 700, "display", listOf("devanagari")),
        GoogleFont("Audiowide", 400, "display"),
        GoogleFont("Fredoka One", 400, "display"),
        GoogleFont("Exo 2", 700, "display"),
        GoogleFont("Roboto", 700, "sans"),
        GoogleFont("Open Sans", 700, "sans"),
        GoogleFont("Lato", 700, "sans"),
        GoogleFont("Raleway", 800, "sans"),
        GoogleFont("Nunito", 800, "sans"),
        GoogleFont("Outfit", 700, "sans"),
        GoogleFont("Plus Jakarta Sans", 700, "sans"),
        GoogleFont("DM Sans", 700, "sans"),
        GoogleFont("Barlow", 700, "sans"),
        GoogleFont("Cabin", 700, "sans"),
        GoogleFont("Ubuntu", 700, "sans"),
        GoogleFont("Figtree", 700, "sans"),
        GoogleFont("Mulish", 700, "sans"),
        GoogleFont("Chivo", 900, "sans"),
        GoogleFont("Source Sans 3", 700, "sans"),
        GoogleFont(
            "Google Sans", 700, "sans",
            listOf("devanagari", "bengali", "gurmukhi", "gujarati", "oriya", "tamil", "telugu", "kannada", "malayalam")
        ),
        GoogleFont("Playfair Display", 700, "serif"),
        GoogleFont("Merriweather", 700, "serif"),
        GoogleFont("PT Serif", 700, "serif"),
        GoogleFont("Libre Baskerville", 700, "serif"),
        GoogleFont("Space Mono", 700, "mono"),
        GoogleFont("Inconsolata", 700, "mono"),
        GoogleFont("Share Tech Mono", 400, "mono"),
        GoogleFont("Dancing Script", 700, "hand"),
        GoogleFont("Caveat", 700, "hand"),
        GoogleFont("Pacifico", 400, "hand"),
        GoogleFont("Permanent Marker", 400, "hand"),
        GoogleFont("Kalam", 700, "hand", listOf("devanagari")),
        GoogleFont("Baloo 2", 800, "display", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Yatra One", 400, "display", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Modak", 400, "display", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Sarpanch", 900, "display", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Tillana", 800, "display", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Mukta", 800, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Hind", 700, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Rajdhani", 700, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Khula", 800, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Biryani", 900, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Palanquin Dark", 700, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Anek Devanagari", 800, "sans", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Rozha One", 400, "serif", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Eczar", 800, "serif", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Martel", 800, "serif", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Noto Serif Devanagari", 700, "serif", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Amita", 700, "hand", listOf("devanagari"), scriptOnly = true),
        GoogleFont("Baloo Da 2", 800, "display", listOf("bengali"), scriptOnly = true),
        GoogleFont("Galada", 400, "display", listOf("bengali"), scriptOnly = true),
        GoogleFont("Atma", 700, "display", listOf("bengali"), scriptOnly = true),
        GoogleFont("Alkatra", 700, "display", listOf("devanagari", "bengali", "oriya"), scriptOnly = true),
        GoogleFont("Hind Siliguri", 700, "sans", listOf("bengali"), scriptOnly = true),
        GoogleFont("Anek Bangla", 800, "sans", listOf("bengali"), scriptOnly = true),
        GoogleFont("Mina", 700, "sans", listOf("bengali"), scriptOnly = true),
        GoogleFont("Noto Serif Bengali", 700, "serif", listOf("bengali"), scriptOnly = true),
        GoogleFont("Tiro Bangla", 400, "serif", listOf("bengali"), scriptOnly = true),
        GoogleFont("Baloo Paaji 2", 800, "display", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Langar", 400, "display", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("BhuTuka Expanded One", 400, "display", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Braah One", 400, "sans", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Mukta Mahee", 800, "sans", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Anek Gurmukhi", 800, "sans", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Noto Serif Gurmukhi", 700, "serif", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Tiro Gurmukhi", 400, "serif", listOf("gurmukhi"), scriptOnly = true),
        GoogleFont("Baloo Bhai 2", 800, "display", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Kumar One", 400, "display", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Shrikhand", 400, "display", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Mogra", 400, "display", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Hind Vadodara", 700, "sans", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Mukta Vaani", 800, "sans", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Anek Gujarati", 800, "sans", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Noto Serif Gujarati", 700, "serif", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Rasa", 700, "serif", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Farsan", 400, "hand", listOf("gujarati"), scriptOnly = true),
        GoogleFont("Baloo Bhaina 2", 800, "display", listOf("oriya"), scriptOnly = true),
        GoogleFont("Anek Odia", 800, "sans", listOf("oriya"), scriptOnly = true),
        GoogleFont("Noto Serif Oriya", 700, "serif", listOf("oriya"), scriptOnly = true),
        GoogleFont("Baloo Thambi 2", 800, "display", listOf("tamil"), scriptOnly = true),
        GoogleFont("Anek Tamil", 800, "display", listOf("tamil"), scriptOnly = true),
        GoogleFont("Coiny", 400, "display", listOf("tamil"), scriptOnly = true),
        GoogleFont("Oi", 400, "display", listOf("tamil"), scriptOnly = true),
        GoogleFont("Arima", 700, "display", listOf("tamil", "malayalam"), scriptOnly = true),
        GoogleFont("Catamaran", 800, "sans", listOf("tamil"), scriptOnly = true),
        GoogleFont("Mukta Malar", 800, "sans", listOf("tamil"), scriptOnly = true),
        GoogleFont("Hind Madurai", 700, "sans", listOf("tamil"), scriptOnly = true),
        GoogleFont("Meera Inimai", 400, "sans", listOf("tamil"), scriptOnly = true),
        GoogleFont("Pavanam", 400, "sans", listOf("tamil"), scriptOnly = true),
        GoogleFont("Noto Serif Tamil", 700, "serif", listOf("tamil"), scriptOnly = true),
        GoogleFont("Tiro Tamil", 400, "serif", listOf("tamil"), scriptOnly = true),
        GoogleFont("Kavivanar", 400, "hand", listOf("tamil"), scriptOnly = true),
        GoogleFont("Baloo Tammudu 2", 800, "display", listOf("telugu"), scriptOnly = true),
        GoogleFont("Ramabhadra", 400, "display", listOf("telugu"), scriptOnly = true),
        GoogleFont("Akaya Telivigala", 400, "display", listOf("telugu"), scriptOnly = true),
        GoogleFont("Ravi Prakash", 400, "display", listOf("telugu"), scriptOnly = true),
        GoogleFont("Anek Telugu", 800, "sans", listOf("telugu"), scriptOnly = true),
        GoogleFont("Hind Guntur", 700, "sans", listOf("telugu"), scriptOnly = true),
        GoogleFont("Chathura", 800, "sans", listOf("telugu"), scriptOnly = true),
        GoogleFont("NTR", 400, "sans", listOf("telugu"), scriptOnly = true),
        GoogleFont("Mandali", 400, "sans", listOf("telugu"), scriptOnly = true),
        GoogleFont("Noto Serif Telugu", 700, "serif", listOf("telugu"), scriptOnly = true),
        GoogleFont("Suranna", 400, "serif", listOf("telugu"), scriptOnly = true),
        GoogleFont("Lakki Reddy", 400, "hand", listOf("telugu"), scriptOnly = true),
        GoogleFont("Baloo Tamma 2", 800, "display", listOf("kannada"), scriptOnly = true),
        GoogleFont("Akaya Kanadaka", 400, "display", listOf("kannada"), scriptOnly = true),
        GoogleFont("Padyakke Expanded One", 400, "display", listOf("kannada"), scriptOnly = true),
        GoogleFont("Anek Kannada", 800, "sans", listOf("kannada"), scriptOnly = true),
        GoogleFont("Hind Mysuru", 700, "sans", listOf("kannada"), scriptOnly = true),
        GoogleFont("Hubballi", 400, "sans", listOf("kannada"), scriptOnly = true),
        GoogleFont("Noto Serif Kannada", 700, "serif", listOf("kannada"), scriptOnly = true),
        GoogleFont("Tiro Kannada", 400, "serif", listOf("kannada"), scriptOnly = true),
        GoogleFont("Benne", 400, "serif", listOf("kannada"), scriptOnly = true),
        GoogleFont("Baloo Chettan 2", 800, "display", listOf("malayalam"), scriptOnly = true),
        GoogleFont("Anek Malayalam", 800, "sans", listOf("malayalam"), scriptOnly = true),
        GoogleFont("Manjari", 700, "sans", listOf("malayalam"), scriptOnly = true),
        GoogleFont("Gayathri", 700, "sans", listOf("malayalam"), scriptOnly = true),
        GoogleFont("Noto Serif Malayalam", 700, "serif", listOf("malayalam"), scriptOnly = true),
        GoogleFont("Chilanka", 400, "hand", listOf("malayalam"), scriptOnly = true)
    )

    /** (script id, native label, sample text) per supported script. */
    val SCRIPTS = listOf(
        Triple("devanagari", "हिन्दी · मराठी", "नमस्ते दोस्तों"),
        Triple("bengali", "বাংলা", "নমস্কার বন্ধুরা"),
        Triple("gurmukhi", "ਪੰਜਾਬੀ", "ਸਤ ਸ੍ਰੀ ਅਕਾਲ ਦੋਸਤੋ"),
        Triple("gujarati", "ગુજરાતી", "નમસ્તે મિત્રો"),
        Triple("oriya", "\u0b13\u0b21\u0b3c\u0b3f\u0b06", "ନମସ୍କାର ବନ୍ଧୁଗଣ"),
        Triple("tamil", "தமிழ்", "தமிழ் வணக்கம்"),
        Triple("telugu", "తెలుగు", "నమస్కారం మిత్రులారా"),
        Triple("kannada", "ಕನ್ನಡ", "ನಮಸ್ಕಾರ ಸ್ನೇಹಿತರೆ"),
        Triple("malayalam", "മലയാളം", "നമസ്കാരം കൂട്ടുകാരേ")
    )

    /**
     * Built on the first request. The 15 s connect and 30 s read timeouts bound each blocking
     * call, and redirects are followed so a redirecting font URL still yields the bytes.
     */
    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).followRedirects(true).build()
    }
    /**
     * Sent only on the Google Fonts CSS request in fromGoogle. The CSS served depends on the
     * User-Agent, and the code takes the first matching url(...) from whatever comes back.
     */
    private const val LEGACY_UA = "Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20100101 Firefox/10.0"
    /**
     * Passed as the subset parameter when no preview text is given, so one full download asks for
     * Latin plus the same script ids listed in SCRIPTS; keep the two lists in step.
     */
    private const val SUBSETS =
        "latin,latin-ext,devanagari,bengali,gurmukhi,gujarati,oriya,tamil,telugu,kannada,malayalam"
    /**
     * SupervisorJob keeps one failed prefetch from cancelling the scope and the other prefetches,
     * and Dispatchers.IO fits the blocking network and disk work. The scope is never cancelled, so
     * launched downloads outlive any screen.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Called when a background prefetch finished fetching and registering a font. */
    @Volatile var onReady: (() -> Unit)? = null

    /**
     * Set by the first registerAll call; until then composeFamily returns null and prefetch does
     * nothing.
     */
    private var app: Context? = null
    /**
     * Keys are family names from composeFamily and "preview:"-prefixed file paths from
     * previewFamily, so the two kinds cannot collide. ConcurrentHashMap lets UI and background
     * threads read and write it without extra locking.
     */
    private val families = ConcurrentHashMap<String, FontFamily>()

    /**
     * Calls mkdirs every time, so callers can write into the directory without checking; the false
     * result when it already exists is ignored.
     */
    private fun dir(c: Context) = File(c.filesDir, "fonts").apply { mkdirs() }

    /**
     * The family name has its spaces turned into underscores, then comes a double underscore and
     * the weight. For example, "Plus Jakarta Sans" at 700 becomes Plus_Jakarta_Sans__700.ttf.
     * registerAll and composeFamily parse this same shape back.
     */
    internal fun fileOf(c: Context, name: String, weight: Int) =
        File(dir(c), "${name.replace(' ', '_')}__$weight.ttf")

    /** Restore cached fonts into UserFonts and remember the application context.
     *  Cached files are named "<family>__<weight>.ttf" with spaces as underscores. */
    fun registerAll(c: Context) {
        // Only the first context is kept, and it is the application context, so this singleton
        // holds no Activity.
        if (app == null) app = c.applicationContext
        // listFiles returns null when the directory cannot be read, and then nothing is
        // registered. Names not matching the regex, such as leftover .part files, are skipped. The
        // weight must be exactly three digits, which every catalog weight from 400 to 900 is.
        dir(c).listFiles()?.forEach { f ->
            val m = Regex("^(.+)__(\\d{3})\\.ttf$").find(f.name) ?: return@forEach
            // Reverses fileOf: Plus_Jakarta_Sans__700.ttf yields "Plus Jakarta Sans" and weight
            // 700. The greedy group takes everything before the last "__" that is followed by
            // three digits.
            val name = m.groupValues[1].replace('_', ' ')
            // The check is by family name only, so when two weights of one family are cached, only
            // the first file listed is registered.
            if (!UserFonts.isRegistered(name)) {
                UserFonts.register(name, f, m.groupValues[2].toInt())
            }
        }
    }

    /**
     * A file of 1000 bytes or less counts as not cached, the same threshold ensure uses to decide
     * whether to download again.
     */
    fun isCached(c: Context, name: String, weight: Int) =
        fileOf(c, name, weight).let { it.exists() && it.length() > 1000 }

    /** Download → disk → UserFonts.register(name). Returns the file. */
    suspend fun ensure(c: Context, name: String, weight: Int): Result<File> =
        withContext(Dispatchers.IO) {
            // Any exception from the download, the write or UserFonts.register ends as
            // Result.failure instead of propagating. The work runs on the IO dispatcher, so
            // callers may invoke it from the main thread.
            runCatching {
                val out = fileOf(c, name, weight)
                // Skips the network when a file above 1000 bytes is already there; a missing or
                // smaller file is fetched again.
                if (!out.exists() || out.length() <= 1000) {
                    // The proxy is tried first with s=all. Any failure, including a non-2xx status
                    // or a body under 100 bytes rejected by get, falls through to fromGoogle with
                    // text = null, which requests the full SUBSETS list. If the fallback throws
                    // too, the outer runCatching returns that failure.
                    val bytes = runCatching {
                        get(
                            "https://font-proxy.example/api/google-font-proxy" +
                                "?family=${enc(name)}&weight=$weight&s=all",
                            ua = null
                        )
                    }.getOrElse { fromGoogle(name, weight, text = null) }
                    // Bytes go to a sibling ".part" file and are then renamed, so isCached,
                    // registerAll and composeFamily never see a half-written file under the final
                    // name. The .part name also fails both registerAll's regex and composeFamily's
                    // ".ttf" suffix test.
                    val tmp = File(out.parentFile, out.name + ".part")
                    tmp.writeBytes(bytes)
                    tmp.renameTo(out)
                }
                // Runs on cache hits too, so calling ensure for an already downloaded font still
                // registers it with UserFonts.
                UserFonts.register(name, out, weight)
                out
            }
        }

    /** Per-text subset font for previews, cached in cacheDir/fontpreview. */
    suspend fun preview(c: Context, name: String, weight: Int, text: String): File? =
        withContext(Dispatchers.IO) {
            // Any failure gives null rather than an exception.
            runCatching {
                // When the text is the family name itself, the file name gets no suffix; any other
                // text adds the hex of its String.hashCode. For example, Caveat at 700 previewing
                // "Caveat" is Caveat__700.ttf, while other text gives Caveat__700__<hex>.ttf. Two
                // texts with equal hash codes share one file.
                val key = if (text == name) "" else "__${Integer.toHexString(text.hashCode())}"
                // Preview files live in cacheDir, apart from the downloaded fonts in filesDir, and
                // the system may clear them.
                val dir = File(c.cacheDir, "fontpreview").apply { mkdirs() }
                val out = File(dir, "${name.replace(' ', '_')}__$weight$key.ttf")
                // The threshold here is 100 bytes, the minimum get accepts, rather than the 1000
                // used for full downloads.
                if (!out.exists() || out.length() < 100) {
                    // Goes straight to Google with the text, so the CSS request asks only for that
                    // text's glyphs instead of the script subsets. The file is written directly,
                    // without the .part step ensure uses.
                    out.writeBytes(fromGoogle(name, weight, text))
                }
                out
            }.getOrNull()
        }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; replacing them with %20 gives
     * query-safe spaces, so "Exo 2" becomes Exo%202. A literal plus sign has already become %2B,
     * so the replace does not touch it.
     */
    private fun enc(s: String) =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * The User-Agent header is set only when ua is non-null; otherwise OkHttp's default is sent.
     */
    @Throws(IOException::class)
    private fun get(url: String, ua: String?): ByteArray {
        val req = Request.Builder().url(url).apply { ua?.let { header("User-Agent", it) } }.build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.lang.IllegalStateException(resp.code.toString())
            // A non-2xx status throws IllegalStateException carrying the code, and a body under
            // 100 bytes is rejected with error("empty"). Both are IllegalStateException rather
            // than IOException, and each caller here catches them through runCatching. The whole
            // body is read into memory, and use closes the response on return or throw.
            return resp.body!!.bytes().takeIf { it.size >= 100 } ?: error("empty")
        }
    }

    /** Legacy-UA CSS → extract gstatic url → direct bytes. */
    @Throws(IOException::class)
    private fun fromGoogle(name: String, weight: Int, text: String?): ByteArray {
        // The CSS URL's family part uses "+" for spaces: "Exo 2" becomes Exo+2, giving
        // family=Exo+2:700. Other characters keep their percent-encoding.
        val fam = enc(name).replace("%20", "+")
        // With text set (a preview), only those characters are requested; with text null (a full
        // download), the SUBSETS list is requested.
        val query = if (text != null) "&text=${enc(text)}" else "&subset=$SUBSETS"
        val css = get("https://fonts.googleapis.com/css?family=$fam:$weight$query", LEGACY_UA)
            .toString(Charsets.UTF_8)
        // Takes the first url(...) pointing at fonts.gstatic.com in the CSS. Only that one match
        // is fetched, and a CSS without one throws.
        val url = Regex("url\\((https://fonts\\.gstatic\\.com/[^)]+)\\)").find(css)
            ?.groupValues?.get(1) ?: error("could not extract font URL from Google CSS")
        // The font file itself is fetched without the legacy User-Agent.
        return get(url, ua = null)
    }

    // ── Compose FontFamily ──

    /** Bundled assets first, then downloaded fonts in the fonts directory. */
    fun composeFamily(name: String): FontFamily? {
        // Hits return at once. Misses that return null are never stored, so a later call can still
        // find a file that has been downloaded since.
        families[name]?.let { return it }
        // Null until registerAll has stored the context.
        val c = app ?: return null
        // The map is rebuilt on each miss. Only these six keys resolve to bundled assets, matched
        // by exact string, such as "LuckiestGuy" with no space.
        val asset = mapOf(
            "Inter" to "fonts/Inter.ttf",
            "Anton" to "fonts/Anton-Regular.ttf",
            "Poppins" to "fonts/Poppins-Medium.ttf",
            "Montserrat" to "fonts/Montserrat-Bold.ttf",
            "LuckiestGuy" to "fonts/LuckiestGuy-Regular.ttf",
            // Times New Roman is served by the bundled Tinos.
            "TimesNewRomanBold" to "fonts/Tinos-Bold.ttf"
        )[name]
        val fam = if (asset != null) {
            // Font(path, AssetManager) loads the file from the APK assets, not from disk.
            androidx.compose.ui.text.font.FontFamily(Font(asset, c.assets))
        } else {
            // Matches any weight of the family, taking whichever file listFiles returns first. The
            // prefix includes "__", so "Hind" looks for Hind__ and does not match
            // Hind_Siliguri__700.ttf.
            val f = dir(c).listFiles()?.firstOrNull {
                it.name.startsWith("${name.replace(' ', '_')}__") && it.name.endsWith(".ttf")
            } ?: return null
            androidx.compose.ui.text.font.FontFamily(Font(f))
        }
        // Two callers racing on the same name may both build a family, and the later write wins;
        // both come from the same source file.
        families[name] = fam
        return fam
    }

    /**
     * Starts a background download of a font not yet registered, so it is on disk before the user
     * needs it.
     */
    fun prefetch(name: String, weight: Int) {
        // Without a context from registerAll, nothing is fetched.
        val c = app ?: return
        // Registered names are skipped, whatever weight is asked for.
        if (UserFonts.isRegistered(name)) return
        backgroundScope.launch {
            // onReady runs on an IO thread and only after a successful ensure; failed downloads
            // produce no callback. The @Volatile field is read at that moment, so a listener set
            // after launch is still called.
            if (ensure(c, name, weight).isSuccess) onReady?.invoke()
        }
    }

    /** Swatch face for a font file, cached by its path. */
    fun previewFamily(f: File): FontFamily =
        families.getOrPut("preview:${f.path}") { androidx.compose.ui.text.font.FontFamily(Font(f)) }
}
