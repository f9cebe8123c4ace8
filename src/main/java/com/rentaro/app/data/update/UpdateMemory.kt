package com.rentaro.app.data.update

/** The handful of facts [ApkUpdateCheck] remembers between checks; a
 *  SharedPreferences-backed implementation lives in [PrefsUpdateMemory]. */
interface UpdateMemory {
    /** Epoch ms of the last check attempt; 0 until the first one. */
    var lastCheckMs: Long

    /** The newest versionCode seen from the server; 0 until one is known. */
    var latestCode: Long

    /** The versionCode the user dismissed ("not now"); 0 until they do. */
    var dismissedCode: Long
}
