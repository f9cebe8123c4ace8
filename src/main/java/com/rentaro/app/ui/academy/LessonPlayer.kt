package com.rentaro.app.ui.academy

import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press

/**
 * One lesson: its video as the manifest gives it, under the lesson controls, or why it can't play
 * yet. Where it was left is kept as it plays and resumed when it opens again; its end marks it watched.
 */
@Composable
internal fun LessonPlayer(lesson: Academy.Lesson, lang: String, onBack: () -> Unit, onOpen: (Academy.Lesson) -> Unit) {
    val words = remember(lang) { AcademyWords(lang) }
    val manifests = remember { mutableStateMapOf<String, Map<String, Academy.Entry>?>() }
    LaunchedEffect(lang) { loadManifest(manifests, lang) }
    val media = Academy.media(lesson, lang, manifests)
    val poster by produceState<ImageBitmap?>(null, media.thumb) { value = media.thumb?.let { loadThumbImage(it) } }
    val fullscreen = remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T("‹ ${words.back}", 13f, W.zinc400, Wt.semibold, modifier = Modifier.press(onClick = onBack).padding(vertical = 4.dp))
        T(words.lesson(lesson.order), 11f, W.amber400, Wt.semibold)
        T(lesson.title[lang] ?: lesson.title[""].orEmpty(), 16f, W.white, Wt.bold)
        Box(
            Modifier.fillMaxWidth().then(if (fullscreen.value) Modifier.fillMaxSize() else Modifier.aspectRatio(if (media.portrait) 9f / 16f else 16f / 9f))
                .background(W.black),
            contentAlignment = Alignment.Center,
        ) {
            poster?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            when (media.status) {
                Academy.Status.LOADING -> T("…", 14f, W.zinc400)
                Academy.Status.SOON -> Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    T(words.soonTitle, 14f, W.white, Wt.semibold)
                    T(words.soonBody, 12f, W.zinc400)
                }
                Academy.Status.READY -> LessonVideo(lesson, lang, media, words, fullscreen, onOpen)
            }
        }
        T(lesson.summary[lang] ?: lesson.summary[""].orEmpty(), 12.5f, W.zinc400)
    }
}

@Composable
private fun LessonVideo(
    lesson: Academy.Lesson,
    lang: String,
    media: Academy.Media,
    words: AcademyWords,
    fullscreen: androidx.compose.runtime.MutableState<Boolean>,
    onOpen: (Academy.Lesson) -> Unit,
) {
    val context = LocalContext.current
    val progress = remember { Academy.Progress(context) }
    val failed = remember(media.video) { mutableStateOf("") }
    val started = remember(media.video) { mutableStateOf(false) }
    val ended = remember(media.video) { mutableStateOf(false) }
    val next = Academy.LESSONS.getOrNull(lesson.order)
    val player = remember(media.video) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(media.video.orEmpty()))
            // Resumed where it was left, when that still counts as a resume point.
            progress.partial(lesson.id)?.let { progress.position(lesson.id)?.let { p -> seekTo((p.first * 1000).toLong()) } }
            prepare()
        }
    }
    DisposableEffect(player) { PlayerRelease(player) }
    DisposableEffect(player) {
        val listener = PlayerListener(
            lesson, failed, {}, started, ended, { progress.markWatched(lesson.id) },
            next?.let { n -> (n.title[lang] ?: n.title[""].orEmpty()) to { onOpen(n) } },
        )
        player.addListener(listener)
        PlayerListenerRemoval(player, listener)
    }
    val ctl = rememberLessonCtl(player)
    // The place is kept every few seconds of play.
    LaunchedEffect(ctl.time / 5_000) { if (ctl.dur > 0) progress.savePosition(lesson.id, ctl.time / 1000.0, ctl.dur / 1000.0) }
    TurnedBox(fullscreen.value && !media.portrait) {
        AndroidView({ TextureView(it).also { v -> player.setVideoTextureView(v) } }, Modifier.fillMaxSize())
        LessonStage(ctl)
        LessonControlBar(ctl, started.value, fullscreen.value, onFullscreen = { fullscreen.value = !fullscreen.value })
        if (failed.value.isNotEmpty()) T(words.failBody, 12f, W.zinc300, modifier = Modifier.align(Alignment.Center).padding(16.dp))
        if (ended.value) T(
            next?.let { "${words.playNext} · ${it.title[lang] ?: it.title[""].orEmpty()}" } ?: words.finished, 13f, W.amber300, Wt.semibold,
            modifier = Modifier.align(Alignment.TopCenter).padding(12.dp).press { next?.let(onOpen) },
        )
    }
}
