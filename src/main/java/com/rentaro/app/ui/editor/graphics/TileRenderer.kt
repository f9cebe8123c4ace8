package com.rentaro.app.ui.editor.graphics

import android.graphics.RenderNode
import android.util.LruCache
import com.rentaro.render.graphics.GraphicRenderer
import com.rentaro.render.graphics.GraphicsEngine
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Renders graphic thumbnails on a single background worker into cached RenderNodes.
 *  Requests for the same key while a render is pending share that render's result. */
class TileRenderer(private val engine: GraphicsEngine) {
    private val cache = object : LruCache<String, RenderNode>(400) {}
    private val pending = ConcurrentHashMap<String, CompletableDeferred<RenderNode?>>()
    /**
     * The single thread serialises every draw, so the shared renderer is never used from two
     * threads at once.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "rentaro-tiles").apply { priority = Thread.NORM_PRIORITY - 1 } }
    private val renderer = GraphicRenderer(engine, true)

    fun cached(key: String): RenderNode? = cache.get(key)

    suspend fun tile(id: String, params: Map<String, Any?>, wPx: Int, hPx: Int, frame: Float? = null): RenderNode? {
        val key = key(id, params, wPx, hPx, frame)
        cache.get(key)?.let { return it }
        // computeIfAbsent is atomic, so concurrent callers for one key schedule only one render
        // and share its deferred.
        val deferred = pending.computeIfAbsent(key) { k ->
            CompletableDeferred<RenderNode?>().also { d ->
                worker.execute {
                    // Failures become null so awaiting callers are always completed. A null result
                    // is not cached, so the next request renders again.
                    val node = runCatching { draw(id, params, wPx, hPx, frame) }.getOrNull()
                    // The node is cached before the pending entry is dropped, so a caller arriving
                    // after the removal hits the cache and does not start a second render.
                    if (node != null) cache.put(k, node)
                    pending.remove(k)
                    d.complete(node)
                }
            }
        }
        return deferred.await()
    }

    /**
     * Renders one graphic frame at an explicit [timeMs] as a standalone node on the worker
     * (not cached). Returns null when the id is unknown or rendering fails.
     */
    suspend fun frameAt(
        id: String, params: Map<String, Any?>, wPx: Int, hPx: Int,
        timeMs: Float, durationMs: Float,
    ): RenderNode? = CompletableDeferred<RenderNode?>().also { d ->
        worker.execute {
            val node = runCatching { drawAt(id, params, wPx, hPx, timeMs, durationMs) }.getOrNull()
            d.complete(node)
        }
    }.await()

    private fun drawAt(
        id: String, params: Map<String, Any?>, wPx: Int, hPx: Int, timeMs: Float, durationMs: Float,
    ): RenderNode? {
        val meta = engine.load(id) ?: return null
        val vbW = meta.designW.toFloat(); val vbH = meta.designH.toFloat()
        val tree = renderer.tree(id, params, timeMs, durationMs, vbW, vbH, id)
        val tile = RenderNode("tile-$id")
        tile.setPosition(0, 0, wPx, hPx)
        tile.setClipToBounds(true)
        // Centre the design frame in the node, scaled to fit; without a tree the node stays empty.
        val scale = minOf(wPx / vbW, hPx / vbH)
        val canvas = tile.beginRecording(wPx, hPx)
        try {
            if (tree != null) {
                // Example: a 200×200 node with a 360×640 design gives scale 0.3125 and a 112.5×200
                // drawing, offset 43.75 px on x.
                canvas.translate((wPx - vbW * scale) / 2f, (hPx - vbH * scale) / 2f)
                canvas.scale(scale, scale)
                renderer.paint(canvas, tree, vbW, vbH, scale, false)
            }
        } finally { tile.endRecording() }
        return tile
    }

    /**
     * Params are sorted by key so that maps with the same entries produce the same key. A null
     * frame appears as "null".
     */
    fun key(id: String, params: Map<String, Any?>, wPx: Int, hPx: Int, frame: Float?): String =
        id + "|" + wPx + "|" + hPx + "|" + frame + "|" + params.entries.sortedBy { it.key }.joinToString { it.key + "=" + it.value }

    private fun draw(id: String, params: Map<String, Any?>, wPx: Int, hPx: Int, frame: Float?): RenderNode? {
        val meta = engine.load(id) ?: return null
        val duration = meta.defaultDurationMs.toFloat()
        // Thumbnails show the frame at 60% of the default duration, e.g. 5000 ms becomes 3000 ms.
        val t = duration * 0.6f
        // Full-bleed graphics use a fixed 360×640 design frame; anything else uses the design
        // frame, with its height taken from the [frame] aspect ratio when one is given.
        val designW = if (meta.fullBleed) 360f else meta.designW.toFloat()
        // frame is a width/height ratio: designW 1080 with frame 0.5625 gives designH 1920.
        val designH = if (meta.fullBleed) 640f else meta.designH.let { dh -> if (frame != null) Math.round(meta.designW / frame).toFloat() else dh.toFloat() }
        // An empty node is non-null and is therefore cached like a rendered one.
        val tree = renderer.tree(id, params, t, duration, designW, designH, "tile-$id") ?: return RenderNode("empty").apply { setPosition(0, 0, wPx, hPx) }
        val scale = minOf(wPx / designW, hPx / designH)             // "contain" for thumbnails
        val tile = RenderNode("tile-$id")
        tile.setPosition(0, 0, wPx, hPx)
        tile.setClipToBounds(true)
        val canvas = tile.beginRecording(wPx, hPx)
        try {
            canvas.translate((wPx - designW * scale) / 2f, (hPx - designH * scale) / 2f)
            canvas.scale(scale, scale)                              // tree scaled to the thumbnail
            renderer.paint(canvas, tree, designW, designH, scale, false)
        } finally { tile.endRecording() }
        return tile
    }
}
