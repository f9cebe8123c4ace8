/*
 * draws named stroke icons on a compose canvas. path strings from LucideData are parsed once per
 * name into a shared, locked cache, and unknown names get the CircleHelp paths, or nothing if that
 * is missing too. each path is scaled from 24 units to the box's smaller side and then stroked, or
 * filled and then stroked.
 */
package com.rentaro.app.ui.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

// 24x24 viewBox stroke outlines, parsed once per icon name and cached.
private val cache = HashMap<String, List<Path>>()

private fun pathsOf(name: String): List<Path> = synchronized(cache) {
    cache[name]?.let { return it }
    // a missing name is cached under its own key with the fallback paths, so only hasLucide tells
    // a real icon from the fallback.
    val defs = LucideData.paths[name] ?: LucideData.paths["CircleHelp"] ?: emptyArray()
    val built = defs.map { PathParser().parsePathString(it).toPath() }
    cache[name] = built
    built
}

// true when Lucide(name) draws the real icon; false falls back to the
// CircleHelp glyph
fun hasLucide(name: String): Boolean = LucideData.paths.containsKey(name)

@Composable
fun Lucide(
    name: String,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    stroke: Float = 2f,
    filled: Boolean = false
) {
    val path = remember(name) { pathsOf(name) }
    val onDraw: DrawScope.() -> Unit = remember(stroke, path, filled, color) {
        {
            // stroke width is applied inside the scale, so in a 48 px box sx is 2, a point at
            // 12,12 lands at 24,24 and stroke 2 draws 4 px wide.
            val sx = this.size.minDimension / 24f
            val ss = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
            withTransform({
                scale(sx, sx, Offset.Zero)
            }) {
                for (group in path) {
                    if (filled) drawPath(group, color = color, style = Fill)
                    drawPath(group, color = color, style = ss)
                }
            }
        }
    }
    Canvas(modifier.size(size), onDraw)
}
