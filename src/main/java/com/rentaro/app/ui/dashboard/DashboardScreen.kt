/*
 * Shows the home screen, with tabs for projects, settings, the tutorial and clips, along with the
 * helpers behind its actions. A pick goes through one of two launchers to takePick, which stages
 * the video into `held`. An effect on the held video then sets `prepareFor`, which opens
 * PrepareSheet. There, Generate either commits the staged video or, for an existing project,
 * starts transcription and opens the editor. Tab selection lives in `destState`, and its ordinal
 * indexes the segmented labels, so the order of Dest.entries must match the order of the labels.
 * Copying a project goes through duplicate, with `copying` holding the id being copied.
 */
package com.rentaro.app.ui.dashboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rentaro.app.AppGraph
import com.rentaro.app.data.projects.FILE_READ_MSG
import com.rentaro.app.ui.academy.Academy
import com.rentaro.app.ui.academy.AcademyDemo
import com.rentaro.app.ui.academy.AcademyWords
import com.rentaro.app.ui.academy.LessonPlayer
import com.rentaro.app.ui.clips.ClipsTab
import com.rentaro.app.ui.common.AlertBox
import com.rentaro.app.ui.common.EmailUsButton
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.SubmitButton
import com.rentaro.app.ui.common.loadAvatarBitmap
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.Segmented
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editorscreens.EditorTour
import com.rentaro.app.ui.editorscreens.TourKind
import com.rentaro.app.ui.editorscreens.tourPart
import com.rentaro.app.ui.help.HelpSheet
import com.rentaro.app.ui.onboarding.OnboardingModal
import com.rentaro.app.ui.prepare.PrepareSheet
import com.rentaro.core.model.Project
import com.rentaro.core.project.ProjectIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

/** Thumbnail backdrops for projects without a frame, cycled from the newest project. */
internal val THUMB_COLORS: List<Color> = listOf(
    Color(0xFF3B2A12), Color(0xFF12283B), Color(0xFF2B1A3B), Color(0xFF123B2A),
)

/** The dashboard was shown less than a second ago: rows still play their entrance. */
internal fun projectsHomeEarly(shownAt: Long): Boolean = System.currentTimeMillis() - shownAt < 1_000L

/** The text shown when a picked video could not be taken in. */
internal fun uploadErrorText(e: Exception): String =
    if (e is IOException) e.message ?: FILE_READ_MSG else e.message ?: "Something went wrong. Please try again."

/** Opens the system video picker; without one, any app that hands back a video. */
internal fun pick(
    reading: MutableState<Boolean>,
    files: ManagedActivityResultLauncher<Intent, ActivityResult>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // Marks the screen busy before any picker opens. Both launcher callbacks clear the flag when
    // no URI comes back.
    reading.value = true
    try {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
    } catch (e: ActivityNotFoundException) {
        files.launch(Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE))
    }
}

/** Stages the picked [uri]; the held video then opens Prepare. */
internal fun takePick(
    scope: CoroutineScope,
    uploadError: MutableState<String?>,
    reading: MutableState<Boolean>,
    graph: AppGraph,
    held: MutableState<Held?>,
    uri: Uri,
) {
    // The old error is cleared and `reading` is set again, because callers can reach here without
    // going through pick first.
    uploadError.value = null
    reading.value = true
    // The fourth state is made fresh here, so nothing this caller keeps reads what
    // stagePickedVideo writes into it.
    scope.launch { stagePickedVideo(graph, uri, held, mutableStateOf(null), uploadError, reading) }
}

/** A copy of [project] under a new id and "(copy)" title, sharing its video; null, or why it failed. */
internal suspend fun duplicate(graph: AppGraph, project: Project): String? = try {
    // The existing ids and titles are passed to ProjectIds, so the copy's id and title are chosen
    // against them.
    val all = graph.projects.projects.value
    // The copy records this reference in origin.copyOf and keeps the original's other fields
    // through copy(), including its video path.
    val ref = ProjectIds.videoRef(project.id, project.origin)
    val id = ProjectIds.newCopyId(ref, all.map { it.id })
    // Only createdAt is set to now. Fields not named in copy() keep their values from the
    // original.
    val now = System.currentTimeMillis()
    graph.projects.save(
        project.copy(
            id = id,
            title = ProjectIds.copyTitle(project.title, all.map { it.title }),
            createdAt = now,
            origin = project.origin.copy(copyOf = ref),
        ),
    )
    // The thumbnail is copied only when the original's file exists, and it overwrites any file
    // already at the new id.
    graph.projects.thumbnail(project.id).takeIf { it.exists() }?.copyTo(graph.projects.thumbnail(id), overwrite = true)
    // Null means the copy succeeded.
    null
} catch (e: Exception) {
    // Any exception, including one from save, becomes its message or the fallback text.
    e.message ?: "Couldn't copy this project."
}

/** Replays the dashboard tour from its first step. */
internal fun replayTour(scope: CoroutineScope, tourTop: MutableState<Int>, tour: MutableState<Boolean>) {
    // tourTop is reset before the tour is shown, so the replay starts at the first step.
    scope.launch {
        tourTop.value = 0
        tour.value = true
    }
}

/** One project: its first frame (or a colour), title and length, with copy and delete. */
@Composable
internal fun ProjectCard(
    graph: AppGraph,
    project: Project,
    index: Int,
    copying: String?,
    fresh: Boolean,
    thumbColor: Color,
    onClick: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on id and updatedAt, so the thumbnail reloads when the project changes. While it is
    // null, the film icon shows over thumbColor.
    val thumb by produceState<ImageBitmap?>(null, project.id, project.updatedAt) { value = ProjectThumbLoader(graph, project).load() }
    Column(Modifier.fillMaxWidth().surface(W.white(0.03f), W.white(0.06f), r12).press(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(9f / 12f).background(thumbColor), contentAlignment = Alignment.Center) {
            thumb?.let { Image(it, project.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Lucide("Film", 24.dp, W.white(0.4f))
        }
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T(project.title, 12f, W.zinc100, Wt.semibold, maxLines = 1)
                // The stored length is in milliseconds. For example, 83500 ms is passed as 83.5
                // seconds.
                T(Academy.clock(project.durationMs / 1000.0), 10f, W.zinc500, mono = true)
            }
            // The card whose id matches `copying` shows a spinner. While any copy runs, every
            // other copy button is disabled, but delete stays enabled.
            if (copying == project.id) Lucide("Loader2", 14.dp, W.zinc400)
            else Box(Modifier.press(enabled = copying == null, onClick = onCopy).padding(6.dp)) { Lucide("Copy", 14.dp, W.zinc400) }
            Box(Modifier.press(onClick = onDelete).padding(6.dp)) { Lucide("Trash2", 14.dp, W.zinc400) }
        }
    }
}

/**
 * The home screen: projects, settings, tutorial and clips tabs. Picking a video holds it and
 * opens Prepare; Generate makes the project, starts its captions and opens the editor.
 * [menu] and [help] open with the account menu or the help sheet showing; [describe] opens
 * Prepare for that project; [shared] is a video shared in from another app.
 */
@Composable
internal fun DashboardScreen(
    graph: AppGraph,
    onOpenProject: (Project) -> Unit,
    onUpgrade: (String?) -> Unit,
    dest: Dest = Dest.PROJECTS,
    menu: Boolean = false,
    help: Boolean = false,
    shared: com.rentaro.app.data.projects.ProjectStore.Staged? = null,
    onSharedAcknowledged: () -> Unit = {},
    describe: Project? = null,
) = FixedFontScale {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When `menu` is true, the screen opens on Settings whatever `dest` says.
    val destState = remember { mutableStateOf(if (menu) Dest.SETTINGS else dest) }
    // A video picked before this screen opened (PickedVideo.staged) is still held.
    val held = remember { mutableStateOf(PickedVideo.staged?.let { Held(null, it.sizeBytes, it) }) }
    // The project PrepareSheet is open for, or null when it is closed. It starts from `describe`.
    val prepareFor = remember { mutableStateOf(describe) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    val reading = remember { mutableStateOf(false) }
    // Holds the id of the project being copied, or null when no copy is running.
    val copying = remember { mutableStateOf<String?>(null) }
    val copyError = remember { mutableStateOf<String?>(null) }
    val helpOpen = remember { mutableStateOf(help) }
    val tour = remember { mutableStateOf(false) }
    val tourTop = remember { mutableStateOf(0) }
    val onboarding = remember { mutableStateOf(false) }
    // Taken once, when the screen is first composed. ProjectsTab compares against it to decide
    // whether rows still play their entrance during the first second.
    val shownAt = remember { System.currentTimeMillis() }
    val projects by graph.projects.projects.collectAsState()
    val credits by graph.credits.credits.collectAsState()
    val loaded by graph.credits.loaded.collectAsState()

    // A result without a URI (a cancel, or empty data) only clears the busy flag.
    val files = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.data
        if (uri != null) takePick(scope, uploadError, reading, graph, held, uri) else reading.value = false
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) takePick(scope, uploadError, reading, graph, held, uri) else reading.value = false
    }

    // Effects keyed on Unit run once per composition of the screen. The shared-video effect runs
    // again when a new `shared` arrives, onboarding is checked again when `loaded` or `credits`
    // change, and each change to helpOpen is logged.
    LaunchedEffect(Unit) { runDashboardStartup(graph, held) }
    // Back on the dashboard (from the account screen or a payment): fresh credits.
    LifecycleResumeEffect(Unit) {
        scope.launch { refreshCredits(graph) }
        // The resume effect returns PauseOrDisposeEffectResult. The credit refresh runs in the
        // screen's scope, not inside the effect.
        PauseOrDisposeEffectResult(this)
    }
    LaunchedEffect(Unit) { pickAgainHook(context, scope, uploadError, reading, graph, held) }
    LaunchedEffect(Unit) { replayTourAfterHelp(helpOpen, scope, tourTop, tour) }
    LaunchedEffect(shared) { handleSharedVideo(shared, graph, onSharedAcknowledged, destState, held, uploadError, prepareFor) }
    LaunchedEffect(loaded, credits) { refreshOnboarding(graph, loaded, credits, onboarding) }
    LaunchedEffect(helpOpen.value) { logHelpOpened(helpOpen) }
    // A held video without an open Prepare (a fresh pick) opens it.
    LaunchedEffect(held.value?.staged) {
        // Returns when no staged video is held.
        val staged = held.value?.staged ?: return@LaunchedEffect
        // A Prepare sheet that is already open, for example one opened from `describe`, is kept
        // rather than replaced.
        if (prepareFor.value == null) {
            // Builds a placeholder project with PICK_ID, the staged name and the file path, with
            // zeros everywhere else. onGenerate relies on PICK_ID to tell this placeholder apart
            // from a real project.
            prepareFor.value = Project(PickedVideo.PICK_ID, staged.name, 0L, 0L, staged.file.absolutePath, 0L, 0, 0)
        }
    }

    Box(Modifier.fillMaxSize().background(SW.Projects)) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                T("Rentaro", 20f, W.white, Wt.bold, modifier = Modifier.weight(1f))
                Box(Modifier.press { helpOpen.value = true }.padding(8.dp)) { Lucide("CircleHelp", 18.dp, W.zinc400) }
            }
            // The selected segment is the current Dest's ordinal. A tap maps the index straight
            // back through Dest.entries.
            Segmented(
                listOf("Projects", "Settings", "Tutorial", "Clips"),
                destState.value.ordinal,
                Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                fill = true,
            ) { destState.value = Dest.entries[it] }
            when (destState.value) {
                // Add-credits uses onUpgrade(null), while manage opens the "overview" page.
                Dest.PROJECTS -> ProjectsTab(
                    graph, projects, shownAt, onOpenProject, scope, copying, copyError, uploadError, reading,
                    onPick = { pick(reading, files, picker) },
                    onUpgrade = { onUpgrade(null) },
                    onManage = { onUpgrade("overview") },
                )
                // The tour's targets are on the Projects tab, which it replays on.
                Dest.SETTINGS -> SettingsTab(graph, onUpgrade, onReplayTour = { destState.value = Dest.PROJECTS; replayTour(scope, tourTop, tour) })
                Dest.TUTORIAL -> TutorialTab()
                Dest.CLIPS -> ClipsTab(graph, onOpenProject)
            }
        }
        // Drawn last in the Box, so the button sits over the tabs at the bottom end.
        EmailUsButton(Modifier.align(Alignment.BottomEnd))
    }

    // On close, `held` is read and cleared first, and discardHeld then works on that copy. On
    // Generate, a staged video is committed. Otherwise, a real project (not PICK_ID) starts
    // transcription and opens in the editor, and a placeholder with nothing staged does nothing.
    prepareFor.value?.let { target ->
        PrepareSheet(
            ctx = target,
            open = true,
            onClose = {
                prepareFor.value = null
                val h = held.value
                held.value = null
                scope.launch { discardHeld(h, graph) }
            },
            onGenerate = { config ->
                prepareFor.value = null
                val staged = held.value?.staged
                if (staged != null) {
                    scope.launch { commitPickedVideo(graph, staged, context, config, onOpenProject, held, uploadError) }
                } else if (target.id != PickedVideo.PICK_ID) {
                    com.rentaro.app.transcribe.TranscribeCenter.start(context, graph, target, config)
                    onOpenProject(target)
                }
            },
        )
    }
    // Replaying the tour from help switches to the Projects tab first.
    HelpSheet(open = helpOpen.value, context = "dashboard", onClose = { helpOpen.value = false }, onReplayTour = { destState.value = Dest.PROJECTS; replayTour(scope, tourTop, tour) })
    if (onboarding.value) OnboardingModal(graph) { onboarding.value = false }
    // The tour shows while `tour` is true, and its onDone clears it.
    if (tour.value) EditorTour(onDone = { tour.value = false }, kind = TourKind.DASHBOARD)
}

@Composable
private fun ProjectsTab(
    graph: AppGraph,
    projects: List<Project>,
    shownAt: Long,
    onOpen: (Project) -> Unit,
    scope: CoroutineScope,
    copying: MutableState<String?>,
    copyError: MutableState<String?>,
    uploadError: MutableState<String?>,
    reading: MutableState<Boolean>,
    onPick: () -> Unit,
    onUpgrade: () -> Unit,
    onManage: () -> Unit,
) {
    val credits by graph.credits.credits.collectAsState()
    // Two projects per row, so 5 projects give rows of 2, 2 and 1.
    val rows = remember(projects) { projects.chunked(2) }
    // `copying` and `copyError` are not among the keys. They are passed as states, so their
    // changes are read through them rather than by rebuilding the row content.
    val row = remember(rows, shownAt, graph, projects, onOpen, scope) {
        ProjectsHomeItemContent(rows, shownAt, graph, projects, onOpen, scope, copying, copyError)
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SubmitButton(
                    "Add a video", enabled = true, busy = reading.value, busyLabel = "Reading your video…",
                    trailing = "Plus", modifier = Modifier.fillMaxWidth().tourPart("upload-zone"), onClick = onPick,
                )
                AlertBox(uploadError.value ?: copyError.value, error = true)
                if (projects.isEmpty()) T("No projects yet. Add a video to caption it.", 13f, W.zinc500)
            }
        }
        // Each row index is drawn by the remembered content, which is called with this item scope.
        items(rows.size) { i -> row(this, i) }
        // The usage card appears only after credits have loaded (non-null).
        credits?.let { c -> item { UsageCard(c, onUpgrade, onManage) } }
        item(content = DashboardSlots.bottomSpacer)
    }
}

@Composable
private fun SettingsTab(graph: AppGraph, onUpgrade: (String?) -> Unit, onReplayTour: () -> Unit) {
    val scope = rememberCoroutineScope()
    val user by graph.auth.user.collectAsState()
    // The account's picture, when the sign-in gave one.
    val avatar by produceState<ImageBitmap?>(null, user?.avatarUrl) { value = user?.avatarUrl?.let { loadAvatarBitmap(it) } }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        avatar?.let { Image(it, null, Modifier.size(40.dp).clip(CircleShape)) }
        // Shows the full name, else the email, else empty text.
        T(user?.fullName ?: user?.email ?: "", 15f, W.white, Wt.semibold)
        user?.email?.let { T(it, 12f, W.zinc500) }
        SettingsRow("CreditCard", "Subscription & billing") { onUpgrade("overview") }
        SettingsRow("ReceiptText", "Billing history") { onUpgrade("history") }
        SettingsRow("PlayCircle", "Replay the tour", onReplayTour)
        // Sign-out runs in this tab's scope through signOutAndClear.
        SettingsRow("LogOut", "Sign out") { scope.launch { signOutAndClear(graph) } }
    }
}

@Composable
private fun SettingsRow(icon: String, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().surface(W.white(0.03f), W.white(0.06f), r12).press(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(icon, 16.dp, W.zinc300)
        T(label, 13f, W.zinc200, modifier = Modifier.weight(1f))
        Lucide("ChevronRight", 14.dp, W.zinc600)
    }
}

@Composable
private fun TutorialTab() {
    val context = LocalContext.current
    // The language is read once, when the tab is first composed.
    val lang = remember { Academy.Progress(context).lang() }
    // An empty search query gives the list of lessons shown here, recomputed only when the
    // language changes.
    val lessons = remember(lang) { Academy.search("", lang) }
    val words = remember(lang) { AcademyWords(lang) }
    // The academyDemo hook opens the lesson its term names ("4", "l4" or "lesson4").
    val open = remember { mutableStateOf(AcademyDemo.demo?.let { Academy.search(it, lang).firstOrNull() }) }
    open.value?.let { lesson ->
        LessonPlayer(lesson, lang, onBack = { open.value = null }, onOpen = { open.value = it })
        // While a lesson is open, the player replaces the whole list. onOpen switches to another
        // lesson, and onBack returns to the list.
        return
    }
    val progress = remember { Academy.Progress(context) }
    // The saved resume id is matched against the listed lessons. If no lesson matches, no Continue
    // row shows.
    val resume = remember { progress.resumeTarget()?.let { id -> lessons.firstOrNull { it.id == id } } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        resume?.let { l ->
            item {
                Row(Modifier.fillMaxWidth().press { open.value = l }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Lucide("PlayCircle", 16.dp, W.amber400)
                    // Uses the title for the current language, falling back to the "" entry and
                    // then to empty text.
                    T("${words.continueTitle}: ${l.title[lang] ?: l.title[""].orEmpty()}", 13f, W.amber300, Wt.semibold, modifier = Modifier.weight(1f).padding(start = 10.dp))
                }
            }
        }
        items(lessons) { l ->
            Row(Modifier.fillMaxWidth().press { open.value = l }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Lucide("PlayCircle", 16.dp, W.amber400)
                T(l.title[lang] ?: l.title[""].orEmpty(), 13f, W.zinc200, modifier = Modifier.weight(1f).padding(start = 10.dp))
                // The watched tag shows for lessons whose id is in the progress's watched set.
                if (l.id in progress.watched()) T(words.watchedTag, 11f, W.zinc500)
            }
        }
    }
}
