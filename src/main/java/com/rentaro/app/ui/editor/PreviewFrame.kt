/*
 * Draws the editor's video preview: a box sized to the output aspect ratio holds a TextureView
 * bound to the EditPlayer, with a rest-frame still, guides, selection and touch layers, a
 * source-quality label and badges stacked above it in child order. Portrait output gets a larger
 * corner radius, extra padding and a phoneFrame drawn over the content. The multi flag decides in
 * which mode a frame renders video: non-multi frames only when ctrl.mode is NONE, multi frames
 * only otherwise. ctrl.previewView is shared state that update sets and onRelease clears only
 * while it still points at the released view.
 */
package com.rentaro.app.ui.editor

import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.preview.EditPlayer
import com.rentaro.app.ui.editor.preview.stableSize
import com.rentaro.app.ui.editor.shell.PreviewGuides
import com.rentaro.app.ui.editor.shell.ViewToggles
import com.rentaro.app.ui.editor.touch.CaptionTouchLayer
import com.rentaro.app.ui.editor.touch.CutoutBadge
import com.rentaro.app.ui.editor.touch.PlaybackErrorOverlay
import com.rentaro.app.ui.editorscreens.TranscribeOverlay
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.model.Aspect
import kotlin.math.roundToInt

// The preview frame: lays out the video texture, its guides, overlays and badges inside a
// rounded, shadowed frame.
@Composable
internal fun PreviewFrame(ctrl: EditorController, player: EditPlayer, toggles: ViewToggles, multi: Boolean = false) {
    // Output width over height. For example, 1080x1920 gives 0.5625 and 1920x1080 gives about
    // 1.78.
    val aspectRatio = ctrl.outWidth.toFloat() / ctrl.outHeight
    val frameShape = RoundedCornerShape(
        if (ctrl.aspect == Aspect.PORTRAIT_9_16) 24.dp else 8.dp
    )
    val isPortrait = ctrl.aspect == Aspect.PORTRAIT_9_16
    // A remembered one-slot array holds the last logged line. Writing to it does not trigger
    // recomposition. Because onGloballyPositioned fires on every layout pass, comparing against it
    // keeps identical bounds from being logged again.
    val lastBoundsLine = androidx.compose.runtime.remember { arrayOfNulls<String>(1) }
    val boundsLog =
        if (com.rentaro.app.ui.editor.touch.TouchDemo.log && !multi) {
            Modifier.onGloballyPositioned { co ->
                val b = co.boundsInWindow()
                // Window bounds are rounded to whole pixels. The laid-out size is appended so it
                // can be compared with the on-screen extent.
                val msg =
                    "preview frame at " +
                        b.left.roundToInt() +
                        "," +
                        b.top.roundToInt() +
                        " " +
                        (b.right - b.left).roundToInt() +
                        "x" +
                        (b.bottom - b.top).roundToInt() +
                        " (laid out " +
                        co.size.width +
                        "x" +
                        co.size.height +
                        ")"

                if (msg != lastBoundsLine[0]) {
                    lastBoundsLine[0] = msg
                    android.util.Log.i("RentaroTouch", msg)
                }
            }
        } else {
            Modifier
        }
    // The second aspectRatio argument is true below 1, so portrait frames size from the height
    // constraint first. At 0.5625 the height is matched and the width derived from it.
    val frameBox =
        Modifier
            .then(boundsLog)
            .then(
                if (!isPortrait) {
                    Modifier
                } else {
                    Modifier.padding(horizontal = 6.dp, vertical = 18.dp)
                }
            )
            .aspectRatio(aspectRatio, aspectRatio < 1f)
            .let {
                if (!isPortrait) {
                    it
                } else {
                    // The phone frame is drawn after drawContent, so it paints on top of the whole
                    // preview.
                    it.drawWithContent { drawContent()
                        phoneFrame() }
                }
            }
    Box(
        modifier = frameBox,
        contentAlignment = Alignment.TopStart,
    ) {
        // The shadow comes before clip so it renders outside the rounded shape. The border comes
        // after clip and is drawn on the clipped edge.
        Box(
            Modifier
                .fillMaxSize()
                .shadow(24.dp, frameShape)
                .clip(frameShape)
                .background(W.black)
                .border(1.dp, W.white(0.08f), frameShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // True when multi matches whether a mode is active. With multi=false and mode NONE
            // this is true; with multi=true and mode NONE it is false.
            val renderThis = multi == (ctrl.mode != Mode.NONE)
            // A two-int buffer handed to stableSize, remembered so the same array survives
            // recompositions.
            val measBuf = androidx.compose.runtime.remember { IntArray(2) }
            // Key on aspect: dispose and recreate the AndroidView when the format flips.
            androidx.compose.runtime.key(ctrl.aspect) {
                AndroidView(
                    factory = { ctx -> TextureView(ctx) },
                    modifier = Modifier.fillMaxSize().stableSize(measBuf),
                    update = { tv ->
                        // Binding is idempotent: the view is only attached when it isn't already
                        // the controller's preview view.
                        if (renderThis && ctrl.previewView != tv) { player.setTextureView(tv)
                            ctrl.previewView = tv }
                    },
                    onRelease = { tv ->
                        if (ctrl.previewView === tv) { player.clearTextureView(tv)
                            // The identity check means releasing a view that is no longer the
                            // controller's preview leaves the newer binding untouched.
                            ctrl.previewView = null }
                    },
                )
            }
            // While the player holds a rest frame, show that still over the video.
            if (renderThis) {
                // FillBounds stretches the still to the frame's exact bounds, the same area the
                // texture covers.
                player.restFrame?.let { still ->
                    Image(
                        still,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
            // Guides above the video, below the caption layer.
            PreviewGuides(toggles)
            // Overlay-clip handles; NONE mode only.
            if (ctrl.mode == Mode.NONE) OverlayHandles(ctrl, Modifier.fillMaxSize())
            // Graphic overlay selection.
            com.rentaro.app.ui.editor.graphics.GraphicSelection(ctrl)
            // Caption overlay selection; NONE mode only.
            if (ctrl.mode == Mode.NONE) CaptionTouchLayer(ctrl)
            // Video AI overlay; NONE mode only.
            if (ctrl.mode == Mode.NONE) com.rentaro.app.ui.editor.aitools.video.VideoAiOverlay(ctrl)
            // Unlike the mode-gated layers around it, the transcription overlay is composed in
            // every mode.
            TranscribeOverlay(projectId = ctrl.projectId)
            // Source-quality label, top-right; falls back to the height with a "p" suffix.
            val tierLabel = EditorShell.sourceLabel(ctrl.source.third, ctrl.source.third) ?: "${ctrl.source.third}p"
            // The label is pinned top-right over a translucent surface. When sourceLabel returns
            // null, a source height of 720 shows as 720p.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .surface(W.black(0.6f), W.white(0.1f), r8)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) { T(tierLabel, size = 10f, color = W.zinc300, upper = true, maxLines = 1) }

            CutoutBadge(ctrl)
            // A failed preview shows an error overlay.
            player.failure?.let { failure ->
                PlaybackErrorOverlay(failure)
            }
            // Box children draw in order, so these two badges sit above the playback error overlay
            // and every layer before it.
            com.rentaro.app.ui.editor.aiedit.AiEditBadge(ctrl, modifier = Modifier.align(Alignment.TopCenter))
            com.rentaro.app.ui.editor.aiedit.StockCredits(ctrl, modifier = Modifier.align(Alignment.BottomStart))
        }
    }
}
