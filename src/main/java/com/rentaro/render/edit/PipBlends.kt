package com.rentaro.render.edit

import android.opengl.GLES20
import androidx.media3.common.util.GlUtil
import kotlin.math.abs

/**
 * Keeps up to KEEP captured frames per PIP as textures, looked up by presentation time.
 */
class PipBlends {
  companion object { const val KEEP = 8 }
  class Pip(val mode: Int) {
    internal val frames = ArrayList<Pair<Long, Int>>()
    internal val free = ArrayList<Int>()
    internal var w = 0; internal var h = 0
  }
  val pips = ArrayList<Pip>()
  fun add(mode: Int): Pip = Pip(mode).also { pips += it }

  fun keep(p: Pip, timeUs: Long, w: Int, h: Int) {
    // A size change deletes every texture, since all were created at the old size.
    if (p.w != w || p.h != h) { release(p); p.w = w; p.h = h }
    // Texture reuse order is the free pool, then the oldest kept frame once KEEP is reached, then
    // a new texture.
    val t = p.free.removeLastOrNull() ?: if (p.frames.size >= KEEP) p.frames.removeAt(0).second
      else GlUtil.createTexture(w, h, false)
    // A frame already kept for this time is dropped, and its texture is recycled.
    p.frames.removeAll { if (it.first == timeUs) { p.free += it.second; true } else false }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
    // Copies from the currently bound read framebuffer, so the caller must bind the source first.
    GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h)
    p.frames += timeUs to t
  }

  /**
   * Return the nearest kept frame within 21ms, or null.
   * Frames older than the match are recycled; the matched entry stays.
   */
  fun at(p: Pip, timeUs: Long): Int? {
    val hit = p.frames.minByOrNull { abs(it.first - timeUs) } ?: return null
    if (abs(hit.first - timeUs) > 21_000L) return null
    val stale = p.frames.filter { it.first < hit.first }
    p.frames.removeAll(stale.toSet())
    stale.forEach { p.free += it.second }
    return hit.second
  }

  private fun release(p: Pip) {
    val ids = (p.frames.map { it.second } + p.free)
    if (ids.isNotEmpty()) GLES20.glDeleteTextures(ids.size, ids.toIntArray(), 0)
    p.frames.clear(); p.free.clear()
  }
  fun release() { pips.forEach(::release) }
}
