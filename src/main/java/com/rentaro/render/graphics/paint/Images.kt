package com.rentaro.render.graphics.paint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The pictures graphics draw: `data:` URLs decode at once; app assets, files and web URLs load in
 * the background and bump [version] when they arrive, so a layer keyed on it draws again.
 * SVG sources are kept as text ([svgOf]) for the painter to rasterise; others decode to bitmaps ([get]).
 */
class Images(private val context: Context) {
    val version = AtomicInteger(0)
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()
    private val svgs = ConcurrentHashMap<String, String>()
    private val loading = ConcurrentHashMap.newKeySet<String>()
    private val failed = ConcurrentHashMap.newKeySet<String>()
    private val io = Executors.newFixedThreadPool(2) { r -> Thread(r, "rentaro-graphics-images") }

    /** The SVG text behind [url], or null when it is not (or not yet) an SVG. */
    fun svgOf(url: String): String? {
        svgs[url]?.let { return it }
        if (url.startsWith("data:")) {
            if (!url.startsWith("data:image/svg")) return null
            return dataText(url)?.also { svgs[url] = it }
        }
        if (!isSvgName(url)) return null
        request(url)
        return null
    }

    /** The decoded picture behind [url], or null while it loads or when it cannot be read. */
    fun get(url: String): Bitmap? {
        bitmaps[url]?.let { return it }
        if (url.startsWith("data:")) {
            if (url.startsWith("data:image/svg")) return null
            val bytes = dataBytes(url) ?: return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { bitmaps[url] = it }
        }
        request(url)
        return null
    }

    private fun isSvgName(url: String) = url.substringBefore('?').substringBefore('#').endsWith(".svg", ignoreCase = true)

    private fun request(url: String) {
        if (url in failed || !loading.add(url)) return
        io.execute {
            try {
                val bytes = read(url)
                if (bytes == null) failed.add(url)
                else if (isSvgName(url) || String(bytes, 0, minOf(bytes.size, 256)).trimStart().let { it.startsWith("<svg") || it.startsWith("<?xml") }) {
                    svgs[url] = String(bytes)
                    version.incrementAndGet()
                } else {
                    val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (b == null) failed.add(url) else { bitmaps[url] = b; version.incrementAndGet() }
                }
            } catch (e: Exception) {
                Log.w(TAG, "image $url: ${e.message}")
                failed.add(url)
            } finally {
                loading.remove(url)
            }
        }
    }

    private fun read(url: String): ByteArray? = when {
        url.startsWith("http://") || url.startsWith("https://") -> {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000; conn.readTimeout = 30_000
            try { if (conn.responseCode == 200) conn.inputStream.use { it.readBytes() } else null } finally { conn.disconnect() }
        }
        url.startsWith("file://") -> File(url.removePrefix("file://")).takeIf { it.isFile }?.readBytes()
        url.startsWith("/") && File(url).isFile -> File(url).readBytes()
        else -> runCatching { context.assets.open(url.removePrefix("asset:").removePrefix("/")).use { it.readBytes() } }.getOrNull()
    }

    private fun dataBytes(url: String): ByteArray? {
        val comma = url.indexOf(',')
        if (comma < 0) return null
        val head = url.substring(5, comma)
        val body = url.substring(comma + 1)
        return runCatching {
            if (head.endsWith(";base64")) Base64.decode(body, Base64.DEFAULT)
            else URLDecoder.decode(body.replace("+", "%2B"), "UTF-8").toByteArray()
        }.getOrNull()
    }

    private fun dataText(url: String): String? = dataBytes(url)?.let { String(it) }

    private companion object {
        const val TAG = "RentaroImages"
    }
}
