package com.rentaro.app.data

import android.content.Context
import android.provider.Settings
import com.rentaro.core.plan.DeviceSignals

/** This device's fingerprint for the servers, from its ANDROID_ID (hashed); null when unknown. */
object DeviceSignal {
    fun fingerprint(context: Context): String? {
        val androidId = runCatching {
            Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        return DeviceSignals.kept(DeviceSignals.of(androidId))
    }
}
