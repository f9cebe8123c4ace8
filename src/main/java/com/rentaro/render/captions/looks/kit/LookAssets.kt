package com.rentaro.render.captions.looks.kit

import android.content.res.AssetManager

/**
 * Loads look asset text (under `looks/`) from APK assets or, when
 * configured, from a path-to-text reader.
 */
object LookAssets {
    /**
     * Volatile so that a configuration made on one thread is seen by readers on another.
     */
    @Volatile private var assets: AssetManager? = null
    @Volatile private var reader: ((String) -> String)? = null

    /** Android: read looks from APK assets. The first manager wins; later
     *  calls are no-ops. */
    fun init(manager: AssetManager) {
        if (assets == null) assets = manager
    }

    /**
     * Read looks through any path→text function instead of APK assets.
     * Always assigns (last call wins) and takes precedence over [init].
     */
    fun initWith(read: (String) -> String) { reader = read }

    /** True once an asset manager or a reader is configured. */
    val ready: Boolean
        get() = assets != null || reader != null

    /**
     * The requested file's text. Paths not already under `looks/` are
     * prefixed with it.
     */
    fun text(path: String): String {
        // For example, "a.css" and "/a.css" both become "looks/a.css", while "looks/a.css" is
        // unchanged.
        val p = if (path.startsWith("looks/")) path else "looks/${path.trimStart('/')}"
        // A configured reader is checked first, so it overrides any asset manager.
        reader?.let {
            return it(p)
        }
        val a = assets
            ?: error("LookAssets.init was not called before reading $p")
        // The stream is closed by use, and its bytes are decoded as UTF-8.
        return a.open(p).use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
