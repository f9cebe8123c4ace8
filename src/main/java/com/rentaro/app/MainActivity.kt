/*
 * Starts the app and routes each launch on its intent extras. onCreate may hand off to a
 * foreground bench service, run a bench or screenshot tool, mount one screen on a demo account,
 * open the editor on a local clip, or mount the normal app. In the normal path, Root reads the
 * session and recovery flows from graph.auth and picks the reset screen, the login screen or a
 * NavHost with dashboard, account and editor routes. Shared or opened videos go through
 * handleShare, which stages them via graph.projects into the shared state that the dashboard reads
 * and clears. onNewIntent repeats the auth and share handling for intents that reach the running
 * activity.
 */
package com.rentaro.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.aiedits.AiEditDemo
import com.rentaro.app.aiedits.AiEditRuns
import com.rentaro.app.bench.Bench
import com.rentaro.app.data.auth.AuthUser
import com.rentaro.app.data.auth.Recovery
import com.rentaro.app.data.clips.ClipsDemo
import com.rentaro.app.data.feedback.LeavingDemo
import com.rentaro.app.data.payments.AppliedCoupon
import com.rentaro.app.data.payments.CheckoutDemo
import com.rentaro.app.data.projects.ProjectStore
import com.rentaro.app.transcribe.Phase
import com.rentaro.app.transcribe.TranscribeCenter
import com.rentaro.app.ui.RentaroTheme
import com.rentaro.app.ui.academy.Academy
import com.rentaro.app.ui.academy.AcademyDemo
import com.rentaro.app.ui.account.AccountDemo
import com.rentaro.app.ui.account.SubscriptionScreen
import com.rentaro.app.ui.auth.LoginDemo
import com.rentaro.app.ui.auth.LoginScreen
import com.rentaro.app.ui.auth.ResetPasswordScreen
import com.rentaro.app.ui.clips.ClipsShots
import com.rentaro.app.ui.common.SiteNoticeDemo
import com.rentaro.app.ui.common.SiteNoticePill
import com.rentaro.app.ui.dashboard.DashboardScreen
import com.rentaro.app.ui.dashboard.Dest
import com.rentaro.app.ui.dashboard.PickedVideo
import com.rentaro.app.ui.editor.EditorWalkCheck
import com.rentaro.app.ui.editor.EditorScreen
import com.rentaro.app.ui.editor.GapsDemo
import com.rentaro.app.ui.editor.NimbuDemo
import com.rentaro.app.ui.editor.aiedit.AiEditDev
import com.rentaro.app.ui.editor.aitools.AiTools
import com.rentaro.app.ui.editor.exportflow.ExportFlowDemo
import com.rentaro.app.ui.editor.parity5.EditorShotsDemo
import com.rentaro.app.ui.editor.room.RoomDemo
import com.rentaro.app.ui.editor.room.RoomShots
import com.rentaro.app.ui.editor.style.BriefShots
import com.rentaro.app.ui.editor.style.StyleShots
import com.rentaro.app.ui.editor.touch.TouchDemo
import com.rentaro.app.ui.editorscreens.EditorScreensFlags
import com.rentaro.app.ui.editorscreens.TourDemo
import com.rentaro.app.ui.feedback.LeavingQuestion
import com.rentaro.app.ui.paywall.VideoPackDemo
import com.rentaro.app.ui.store.StoreDev
import com.rentaro.app.ui.store.StoreNotice
import com.rentaro.core.edit.NumberText
import com.rentaro.core.model.Project
import com.rentaro.core.plan.UserCredits
import com.rentaro.core.srt.Srt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.io.readText
import kotlin.io.writeText

/**
 * The single Activity. Besides the app itself it reads a set of DEV hooks from intent
 * extras; each one does nothing unless its extra is set.
 */
class MainActivity : ComponentActivity() {
    /**
     * A getter, so the graph is read from the application on every access; the cast throws
     * ClassCastException if the application is not a RentaroApp.
     */
    internal val graph get() = (application as RentaroApp).graph
    /**
     * Compose state holding the message of the last failed OAuth completion. handleAuthCallback
     * sets it, and Root passes it to LoginScreen, so a change recomposes the login screen.
     */
    private var oauthError by mutableStateOf<String?>(null)
    /**
     * Observable list: each line the bench reports is appended here, and the bench screen built in
     * runBench recomposes to show it.
     */
    private val benchLines = mutableStateListOf<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first in onCreate, before super.onCreate and before any hook below decides which
        // path the launch takes.
        NumberText.apply()
        // Transparent system bars with dark styling.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Bench runs asked to go to the foreground, and edit_ modes, run in a foreground service.
        if (intent.getStringExtra("bench") != null &&
            (intent.getBooleanExtra("fg", false) || intent.getStringExtra("modes")?.startsWith("edit_") == true)
        ) {
            // All extras are copied onto the service intent, so the service sees the same bench
            // file and modes. ContextCompat picks startForegroundService or startService to suit
            // the API level.
            androidx.core.content.ContextCompat.startForegroundService(
                this, android.content.Intent(this, com.rentaro.app.bench.EditBenchService::class.java).putExtras(intent)
            )
            // The activity shows no UI in this case; the run continues in the service.
            finish()
            return
        }
        // DEV hook: `-e bench <file> [-e modes gpu,plain]` runs the export bench.
        intent.getStringExtra("bench")?.let { file ->
            runBench(file, intent.getStringExtra("modes") ?: "gpu,plain")
            return
        }
        // DEV hook: `-e siteNotice "text"` shows the site-notice pill.
        SiteNoticeDemo.text = intent.getStringExtra("siteNotice")
        StoreDev.read(intent)
        // DEV hook for the export-flow shots: -e exportDemo
        ExportFlowDemo.which = intent.getStringExtra("exportDemo")
        // DEV hook for the video-pack purchase: -e packArm
        VideoPackDemo.read(intent.getStringExtra("packArm"))
        // DEV hook: `-e wmTile <name>` draws the watermark tile onto a green frame, writes
        // lp/<name>.png into the app's external files dir and logs the measured outline width.
        intent.getStringExtra("wmTile")?.let { name ->
            lifecycleScope.launch(Dispatchers.Default) {
                // A 1080 x 1920 ARGB_8888 bitmap takes 4 bytes per pixel, so 1080 * 1920 * 4 =
                // 8,294,400 bytes are held until the PNG is written.
                val w = 1080
                val h = 1920
                val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                val c = android.graphics.Canvas(bmp)
                c.drawColor(0xFF00C800.toInt()) // pure green
                val wm = com.rentaro.render.watermark.WatermarkRenderer(w, h)
                // Draws the tile onto the canvas and returns the outline width that is logged
                // below.
                val stroke = wm.drawTileForCheck(c)
                val out = java.io.File(getExternalFilesDir(null), "lp/$name.png")
                // Creates lp/ on first use so the output stream can be opened.
                out.parentFile?.mkdirs()
                // Android's PNG encoder is lossless and ignores the quality value of 100.
                out.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                val fs = maxOf(8, Math.round(81f))
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so a
                // width of 3.456 logs as "3.46".
                android.util.Log.i("RentaroWm", "tile written: ${out.name}, outline width ${"%.2f".format(Locale.US, stroke)} px (fs $fs)")
            }
            // An empty Compose content while the coroutine on Dispatchers.Default draws and writes
            // the file; the return keeps the normal UI from mounting.
            setContent {}
            return
        }
        // DEV hook: -e demoScreen <name> mounts one screen directly.
        intent.getStringExtra("demoScreen")?.let { which ->
            // -e loginDemo sets the login demo steps.
            LoginDemo.steps = intent.getStringExtra("loginDemo")
            // LoginDemo.steps is set only on this path, just before the named screen is mounted.
            openScreensDemo(which)
            return
        }
        // Assigned on every launch that gets this far, so it is null without the extra.
        GapsDemo.demo = intent.getStringExtra("gapsDemo")
        // DEV hook: -e aeDemo
        AiEditDev.demo = intent.getStringExtra("aeDemo")
        // DEV hook: -e style3Shots <brief> [-e demoVideo <file>] [-e demoSrt <file>]
        intent.getStringExtra("style3Shots")?.let { brief ->
            BriefShots.run(
                this, graph, brief,
                intent.getStringExtra("demoVideo") ?: "reel25.mp4",
                intent.getStringExtra("demoSrt"),
            )
            setContent {}
            return
        }
        TouchDemo.read(intent)
        // DEV hook: mount the editor on a local clip from <app files>/demo/ —
        // `-e demoVideo clip.mp4 [-e demoSrt clip.srt]`.
        intent.getStringExtra("demoVideo")?.let { video ->
            openDemo(video, intent.getStringExtra("demoSrt"))
            return
        }
        // DEV hook: -e roomShots <file> [-e roomDemo <mode>] [-e demoSrt <file>]
        intent.getStringExtra("roomShots")?.let { which ->
            EditorScreensFlags.demo = true
            RoomDemo.demo = intent.getStringExtra("roomDemo")
            RoomShots.run(
                this, graph, which, intent.getStringExtra("demoSrt"),
            )
            setContent {}
            return
        }
        // DEV hook: -e styleShots <file> [-e demoSrt <file>]
        intent.getStringExtra("styleShots")?.let { video ->
            StyleShots.run(
                this, graph, video, intent.getStringExtra("demoSrt"),
            )
            setContent {}
            return
        }
        // The normal path: both handlers only launch coroutines here, so their results arrive as
        // state changes after the first composition.
        handleAuthCallback(intent)
        handleShare(intent)
        setContent {
            RentaroTheme {
                // Box stacks later children on top, so the site-notice pill and store notice draw
                // over Root. Only the horizontal safe-drawing insets are applied here.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(ComposeColor(0xFF09090D))
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                    contentAlignment = Alignment.TopStart,
                ) { Root(); SiteNoticePill(graph); StoreNotice() }
            }
        }
    }

    /**
     * Intents delivered to the running activity go through the same two handlers.
     * Activity.onNewIntent does not replace the intent property, so the demo hooks still read the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthCallback(intent)
        handleShare(intent)
    }

    /** A shared or opened video, held for the dashboard without creating a project. */
    private var shared by mutableStateOf<ProjectStore.Staged?>(null)

    /**
     * Referral capture comes before the action check, so a matching link with ?ref= is recorded
     * even when it carries no video.
     */
    private fun handleShare(intent: Intent?) {
        intent ?: return
        // Referral deep link: ?ref=
        (intent.data?.takeIf { it.scheme == "rentaro" || it.host == "app.example" })
            ?.getQueryParameter("ref")
            ?.let { graph.onboarding.captureRef(it) }
        // A SEND whose EXTRA_STREAM is missing yields null and falls into the ?: return below.
        val stream: Uri = when (intent.action) {
            Intent.ACTION_SEND -> {
                // A type such as "video/mp4" passes; "image/png" or a null type stops here.
                if (!intent.type.orEmpty().startsWith("video/")) return
                // From API 33 the typed getParcelableExtra is used; older devices use the
                // deprecated untyped overload cast to Uri?.
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    (intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?)
                }
            }
            // ACTION_VIEW on a content:// or file:// video.
            Intent.ACTION_VIEW -> {
                val uri = intent.data ?: return
                if (uri.scheme != "content" && uri.scheme != "file") return
                // The intent's own type wins; otherwise the content resolver is asked, and a null
                // answer becomes "" and fails the check below.
                val mime = intent.type ?: contentResolver.getType(uri).orEmpty()
                if (!mime.startsWith("video/")) return
                uri
            }
            else -> return
        } ?: return
        // Consume the intent so the same share is not handled twice.
        intent.action = null
        // Staging runs in a coroutine; on failure it is only logged and shared keeps its earlier
        // value.
        lifecycleScope.launch {
            runCatching { graph.projects.stage(stream) }
                .onSuccess {
                    // Setting shared changes staged.dir in Root, which reruns its LaunchedEffect
                    // and brings the dashboard forward.
                    shared = it
                    android.util.Log.i("RentaroShare", "shared video held: ${it.shownName} (${it.sizeBytes} bytes), no project")
                }
                .onFailure { android.util.Log.w("RentaroShare", "could not read the shared video", it) }
        }
    }

    private fun handleAuthCallback(intent: Intent?) {
        val data = intent?.data ?: return
        // Only URIs whose string starts with the auth-callback prefix are handled; every other
        // data URI is left for handleShare.
        if (!data.toString().startsWith("rentaro://auth-callback")) return
        lifecycleScope.launch {
            try {
                // Cleared before the call, so an error from an earlier attempt does not stay on
                // screen after a success.
                oauthError = null
                graph.auth.completeOAuth(data)
            } catch (e: Exception) {
                oauthError = e.message
            }
        }
    }

    @Composable
    private fun Root() {
        // collectAsState makes Root recompose on sign-in, sign-out and each recovery change.
        val session by graph.auth.session.collectAsState()
        val recovery by graph.auth.recovery.collectAsState()

        // A recovery shows the reset screen; an expired link needs no session for that.
        if (recovery != Recovery.NONE &&
            (recovery == Recovery.EXPIRED || session != null)
        ) {
            // Cases: EXPIRED shows the reset screen signed in or not; CHOOSE with a session shows
            // it; CHOOSE without a session falls through to the login screen.
            ResetPasswordScreen(graph.auth, recovery) {}
            return
        }
        // The login screen receives the last OAuth error, null when the latest callback succeeded.
        if (session == null) { LoginScreen(graph.auth, oauthError); return }

        // Created only once a session exists; if the session drops to null, this branch leaves
        // composition and the back stack is forgotten.
        val nav = rememberNavController()
        val staged = shared
        // A newly held shared video is shown on the dashboard.
        LaunchedEffect(staged?.dir) { if (staged != null) nav.popBackStack("home", inclusive = false) }
        // Read for LeavingQuestion below, e.g. "account?tab={tab}" starts with "account".
        val route = nav.currentBackStackEntryAsState().value?.destination?.route
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(nav, startDestination = "home") {
            composable("home") {
                DashboardScreen(
                    graph,
                    onOpenProject = { p -> nav.navigate("editor/${p.id}") { launchSingleTop = true } },
                    onUpgrade = { kind -> nav.navigate("account?tab=${kind.orEmpty()}") { launchSingleTop = true } },
                    shared = shared,
                    onSharedAcknowledged = { shared = null },
                )
            }
            composable(
                "account?tab={tab}",
                arguments = listOf(navArgument("tab") { nullable = true; defaultValue = null }),
            ) {
                SubscriptionScreen(
                    graph,
                    kind = it.arguments?.getString("tab")?.ifEmpty { null },
                    onClose = { nav.popBackStack() },
                )
            }
            composable("editor/{id}") {
                // A missing id becomes "", which is passed on to the store lookup.
                val project = graph.projects.get(it.arguments?.getString("id").orEmpty())
                if (project == null) {
                    // When no project matches, the editor route pops itself instead of showing
                    // anything.
                    nav.popBackStack()
                } else {
                    EditorScreen(graph, project, onBack = { nav.popBackStack() })
                }
            }
        }
        // Drawn over the NavHost in the same Box and told whether an account route is showing.
        LeavingQuestion(graph, onDashboard = route != null && route.startsWith("account"))
        }
    }

    /**
     * DEV hook: mount the editor on a local clip from <app files>/demo/, optionally with
     * captions parsed from a .srt next to it. A missing clip finishes the Activity.
     */
    private fun openDemo(video: String, srt: String?) {
        // These flags are set before setContent, so the editor reads them on its first
        // composition.
        EditorScreensFlags.demo = true
        RoomDemo.demo = intent.getStringExtra("roomDemo")
        EditorShotsDemo.shots = intent.getStringExtra("p5Shots")
        NimbuDemo.moments = intent.getStringExtra("nimbuDemo")
        EditorWalkCheck.steps = intent.getStringExtra("a2Check")
        // With a room demo set: a fresh lp/log.txt log file and a count of every draw pass.
        if (RoomDemo.demo != null) {
            // writeText("") truncates lp/log.txt at each demo start. The draw listener counts
            // every draw pass of the window's view tree.
            val dir = File(getExternalFilesDir(null), "lp").apply { mkdirs() }
            val log = File(dir, "log.txt").apply { writeText("") }
            RoomDemo.logFile = log
            window.decorView.viewTreeObserver.addOnDrawListener { RoomDemo.uiDraws.incrementAndGet() }
        }
        EditorScreensFlags.demoTour = intent.getBooleanExtra("tour", false)
        EditorScreensFlags.demoOpen = intent.getStringExtra("demoOpen")
        AiTools.demo = intent.getStringExtra("aiTools")
        VideoAi.demo = intent.getStringExtra("aiVideo")
        // -e demoCredits true plants a demo account.
        if (intent.getBooleanExtra("demoCredits", false)) demoAccount()
        // -e demoPhase <phase> plants that transcribe phase; an unknown name throws.
        val demoPhase = intent.getStringExtra("demoPhase")
        val demoDir = File(getExternalFilesDir(null), "demo")
        // Set once the demo project is saved.
        val opened = mutableStateOf<Project?>(null)
        // Without the clip, the demo folder is created and the activity finishes at once.
        if (!File(demoDir, video).exists()) {
            demoDir.mkdirs()
            finish()
            return
        }
        lifecycleScope.launch {
            // The project is created from a file Uri; the copies below are combined and saved only
            // once.
            var p = graph.projects.create(Uri.fromFile(File(demoDir, video)))
            srt?.takeIf { File(demoDir, it).exists() }?.let { name ->
                val (transcript, captions) = Srt.toTranscript(Srt.parse(File(demoDir, name).readText()))
                p = p.copy(transcript = transcript, captions = captions)
            }
            // copy() keeps the id, so this id also names the saved project that
            // TranscribeCenter.demo targets.
            val projectId = p.id
            // DEV hook: -e aiEdit <effect> sets an AI Edit style on the demo project.
            intent.getStringExtra("aiEdit")?.let { effect ->
                AiEditRuns.dumpAlways = true
                // The template id is the effect name with an "ae_" prefix, e.g. -e aiEdit glow
                // gives "ae_glow".
                p = p.copy(
                    style = p.style.copy(templateId = "ae_$effect"),
                )
            }
            // DEV hooks: -e aeEmphasis and -e aeStock.
            p = AiEditDemo.reading(
                p,
                emphasis = intent.getStringExtra("aeEmphasis"),
                clipUrl = intent.getStringExtra("aeStock"),
            )
            val saved = graph.projects.save(p)
            // Set only after save, so the editor is first composed with the saved project.
            opened.value = saved
            // Upper-cased with Locale.ROOT, e.g. "extracting" becomes EXTRACTING. An unknown name
            // throws IllegalArgumentException inside this coroutine, after the project is already
            // saved and shown.
            val phase = demoPhase?.let { raw -> Phase.valueOf(raw.uppercase(Locale.ROOT)) }
            phase?.let {
                // EXTRACTING gets a null percent and every other phase gets 42; the error text
                // goes only with ERROR.
                TranscribeCenter.demo(
                    projectId, it,
                    percent = if (it == Phase.EXTRACTING) null else 42,
                    error = if (it == Phase.ERROR) "You\u2019ve used the caption minutes in your plan this month. Upgrade for more minutes. Your video is untouched." else null,
                )
            }
        }
        // Composed immediately; the editor appears once opened is set, and its back action
        // finishes the activity.
        setContent { RentaroTheme { opened.value?.let { EditorScreen(graph, it) { finish() } } } }
    }

    /**
     * Plants a demo account: free plan by default, a paid one with -e demoPlan, usage
     * window started 29 days ago.
     */
    private fun demoAccount() {
        // Both stt_window_start and, unless onboarding is seeded, onboarded_at use this instant 29
        // days back.
        val windowStart = Instant.now().minus(Duration.ofDays(29))
        // -e demoScreen onboarding leaves onboarded_at unset.
        val seedOnboarding = intent.getStringExtra("demoScreen") == "onboarding"
        // -e demoPlan sub|subcancel|editor|editor4k plants a paid account.
        val plan = intent.getStringExtra("demoPlan")
        // AccountDemo is turned on only for a paid demo plan.
        if (plan != null) {
            AccountDemo.on = true
            AccountDemo.tap = intent.getStringExtra("demoTap")
        }
        val row = buildJsonObject {
            // Every demoPlan value gives the "editor" plan. "sub" and "subcancel" become a
            // subscription, active or cancel_requested. Any other value becomes one_time expiring
            // two days from now, with plan_4k true only for "editor4k".
            put("plan", JsonPrimitive(if (plan != null) "editor" else "free"))
            when (plan) {
                "sub", "subcancel" -> {
                    put("plan_source", JsonPrimitive("subscription"))
                    put("rzp_subscription_id", JsonPrimitive("sub_demo"))
                    put("sub_status", JsonPrimitive(if (plan == "sub") "active" else "cancel_requested"))
                }
                else -> if (plan != null) {
                    put("plan_source", JsonPrimitive("one_time"))
                    put("plan_expires_at", JsonPrimitive(Instant.now().plus(Duration.ofDays(2)).toString()))
                    put("plan_4k", JsonPrimitive(plan == "editor4k"))
                }
            }
            // Usage counters and watermark credits all start at zero.
            put("stt_seconds_used", JsonPrimitive(0))
            put("export_seconds_used", JsonPrimitive(0))
            put("stt_window_start", JsonPrimitive(windowStart.toString()))
            put("wm_credits", JsonPrimitive(0))
            if (!seedOnboarding) put("onboarded_at", JsonPrimitive(windowStart.toString()))
        }
        // The row is turned into credits with the current time in milliseconds and handed to the
        // credits store.
        graph.credits.demo(UserCredits.fromRow(row, System.currentTimeMillis()))
        // A signed-in demo profile with email as its only provider.
        graph.auth.demoProfile(AuthUser("demo", "demo@app.example", null, null, listOf("email")))
    }

    /**
     * DEV hook: mount the screen named by `which` on a demo account.
     */
    private fun openScreensDemo(which: String) {
        // Set before demoAccount, which every screen name gets.
        if (which == "leaving") LeavingDemo.on = true
        demoAccount()
        // -e clipsDemo <mode> mounts the Clips screen in demo mode.
        if (which == "clips") {
            // Defaults: mode "list" and 2880 pick seconds; readyOpen is true only when clipsSteps
            // contains "cards".
            ClipsDemo.active = ClipsDemo(this, intent.getStringExtra("clipsDemo") ?: "list")
            ClipsDemo.pick = intent.getStringExtra("clipsPick")
            ClipsDemo.youtubeOff = intent.getStringExtra("clipsYoutube") == "off"
            ClipsDemo.pickSeconds = intent.getIntExtra("clipsPickSeconds", 2880)
            ClipsShots.steps = intent.getStringExtra("clipsSteps")
            ClipsShots.readyOpen = intent.getStringExtra("clipsSteps")?.contains("cards") == true
        }
        // A project opened from the dashboard; shown in the editor while set.
        val opened = mutableStateOf<Project?>(null)
        AcademyDemo.demo = intent.getStringExtra("academyDemo")
        TourDemo.which = intent.getStringExtra("tourDemo")
        CheckoutDemo.phone = intent.getStringExtra("checkoutDemo") == "phone"
        // DEV hook: -e academySeed "name:seconds:durationSec" seeds the academy progress store.
        intent.getStringExtra("academySeed")?.split(':')?.let { parts ->
            parts.takeIf { it.size == 3 }?.let { (name, sec, dur) ->
                Academy.Progress(this)
                    .savePosition(name, sec.toDouble(), dur.toDouble())
                Log.i("RentaroAcademy", "seeded: $name at $sec of $dur s")
            }
        }
        // The project for the "prepare" screen.
        val prepared = mutableStateOf<Project?>(null)
        val demoDir = java.io.File(getExternalFilesDir(null), "demo").apply { mkdirs() }
        // Takes the first regular file listFiles returns, an order the file system does not fix.
        // With none, prepared stays null and the screen draws nothing.
        if (which == "prepare") lifecycleScope.launch {
            demoDir.listFiles()?.firstOrNull { it.isFile }?.let { clip ->
                prepared.value = graph.projects.create(Uri.fromFile(clip))
            }
        }
        // "picked": whether the demo video was picked, and whether the subscription screen is open.
        val scAttempted = mutableStateOf(false)
        // Switches "picked" between the dashboard and the subscription screen; onUpgrade sets it
        // and onClose clears it.
        val scProceeding = mutableStateOf(false)
        PickedVideo.dryGenerate = intent.getBooleanExtra("pickDry", false)
        PickedVideo.pickAgain = intent.getStringExtra("pickAgain")
        // DEV hook: -e couponDemo valid|expired keeps a DEMO20 coupon, expired or not.
        intent.getStringExtra("couponDemo")?.let { arm ->
            val ends = Instant.now().plus(Duration.ofDays(if (arm == "expired") -1L else 2L))
            // The coupon is adopted on the main thread before the coroutine step runs.
            graph.payments.adopt(
                AppliedCoupon(
                    code = "DEMO20",
                    percentOff = 20,
                    expiresAt = ends.toString(),
                    types = listOf("starter_month", "editor_month", "pro_month", "week_pass", "icebreaker"),
                ),
            )
            Log.i("RentaroCoupon", "demo: DEMO20 kept ($arm)")
            lifecycleScope.launch {
                Log.i("RentaroCoupon", "demo: coupon arm $arm")
                runCouponDemoStep(arm, this@MainActivity)
            }
        }
        // On this path handleShare is called here, because the normal launch that calls it is
        // skipped.
        if (which == "shared") handleShare(intent)
        // scAttempted becomes true only if demo/movie.mp4 exists after staging; until then the
        // "picked" screen draws nothing.
        if (which == "picked") lifecycleScope.launch {
            PickedVideo.log("picked (dev hook): picking from THIS build")
            stageDemoVideo(scAttempted, this@MainActivity, demoDir)
            if (java.io.File(demoDir, "movie.mp4").exists()) {
                scAttempted.value = true
            }
        }
        setContent {
            RentaroTheme {
                // An opened project replaces the whole screen; back or closing the editor clears
                // it, and return@RentaroTheme skips the when below.
                opened.value?.let { p ->
                    BackHandler { opened.value = null }
                    EditorScreen(graph, p) { opened.value = null }
                    return@RentaroTheme
                }
                when (which) {
                    "tutorial" -> DashboardScreen(graph, {}, {}, Dest.TUTORIAL)
                    "picked" -> {
                        if (scAttempted.value) {
                            if (scProceeding.value) {
                                SubscriptionScreen(graph, kind = null, onClose = {
                                    scProceeding.value = false
                                    PickedVideo.log("picked (dev hook): back on the dashboard")
                                })
                            } else {
                                DashboardScreen(
                                    graph, { p -> opened.value = p },
                                    {
                                        scProceeding.value = true
                                        PickedVideo.log("picked (dev hook): left the dashboard for the subscription")
                                    },
                                )
                            }
                        }
                    }
                    "shared" -> DashboardScreen(
                        graph, { _ -> }, {},
                        shared = shared, onSharedAcknowledged = { shared = null },
                    )
                    "prepare" -> prepared.value?.let { staged ->
                        DashboardScreen(graph, {}, {}, describe = staged)
                    }
                    // The dashboard under the leaving question.
                    "leaving" -> Box(
                        Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart,
                    ) {
                        DashboardScreen(graph, {}, {})
                        LeavingQuestion(graph, onDashboard = false)
                    }
                    "expired" -> ResetPasswordScreen(graph.auth, Recovery.EXPIRED) {}
                    "reset" -> ResetPasswordScreen(graph.auth, Recovery.CHOOSE) {}
                    "login" -> LoginScreen(graph.auth, null)
                    "account" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        SubscriptionScreen(graph, kind = null, onClose = {})
                        SiteNoticePill(graph)
                    }
                    // The subscription screen opened on the named tab.
                    "plans", "payment", "history" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        SubscriptionScreen(graph, kind = which, onClose = {})
                        SiteNoticePill(graph)
                    }
                    else -> DashboardScreen(
                        graph,
                        { p -> if (which == "clips") opened.value = p },
                        {},
                        if (which == "settings") Dest.SETTINGS else if (which == "clips") Dest.CLIPS else Dest.PROJECTS,
                        which == "menu",
                        which == "help",
                    )
                }
            }
        }
    }

    private fun runBench(file: String, modes: String) {
        // The bench screen is mounted first and reads benchLines, so each reported line appears as
        // it is appended.
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) { Text("Export bench", style = MaterialTheme.typography.titleMedium); benchLines.forEach { Text(it, fontSize = 11.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace) } } } } }
        // Each line Bench reports is logged via Bench.logLine and appended to benchLines.
        lifecycleScope.launch { Bench.run(applicationContext, file, modes.split(",")) { line -> Bench.logLine(line); benchLines += line } }
    }
}
