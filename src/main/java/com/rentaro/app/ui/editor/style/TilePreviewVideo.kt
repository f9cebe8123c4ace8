/*
 * Plays a tile's preview video only while play is true. The URL for id is looked up on the IO
 * dispatcher, then a DisposableEffect borrows an ExoPlayer from TilePreviews, loads the URL and
 * hands the player back on dispose. The TextureView is attached only once a player exists, and it
 * stays transparent until the first frame renders.
 */
package com.rentaro.app.ui.editor.style

import android.view.TextureView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TilePreviewVideo(id: String, play: Boolean, modifier: Modifier = Modifier) {
    // Returning early removes all state below from composition, which disposes the effect and
    // gives the player back. Turning play on again fetches the URL and acquires a player anew.
    if (!play) return
    val context = LocalContext.current
    val url = remember(id) { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        url.value = withContext(Dispatchers.IO) { TilePreviews.urlOf(context, id) }
    }
    // Nothing is composed until the lookup finishes, and a null result leaves the tile empty.
    val videoUrl = url.value ?: return
    val shown = remember(id) { mutableStateOf(false) }
    val playerState = remember(id) { mutableStateOf<ExoPlayer?>(null) }

    DisposableEffect(id, videoUrl) {
        // acquire may return null; then no media is loaded and the view below is skipped.
        val player = TilePreviews.acquire(context)
        TilePreviews.note("play $id player=${player != null}")
        playerState.value = player
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                shown.value = true
                TilePreviews.note("first frame $id")
            }
            override fun onPlayerError(error: PlaybackException) {
                TilePreviews.note("error $id ${error.errorCodeName} ${error.cause}")
            }
        }
        player?.let {
            it.addListener(listener)
            it.setMediaItem(MediaItem.fromUri(videoUrl))
            it.prepare()
            it.playWhenReady = true
        }
        // Clearing shown hides the view again when the URL changes, so a stale frame is not
        // revealed.
        onDispose {
            player?.removeListener(listener)
            player?.let { TilePreviews.giveBack(it) }
            playerState.value = null
            shown.value = false
        }
    }

    val player = playerState.value ?: return
    // The view stays invisible until the first frame has been rendered.
    AndroidView(
        factory = { c -> TextureView(c).apply { isOpaque = false } },
        modifier = modifier
            .fillMaxSize()
            .alpha(if (shown.value) 1f else 0f),
        onRelease = { player.clearVideoTextureView(it) },
        update = { player.setVideoTextureView(it) },
    )
}
