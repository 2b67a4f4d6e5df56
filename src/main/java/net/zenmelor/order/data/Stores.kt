package net.zenmelor.order.data

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

const val TIME_ASAP = "asap"

/**
 * Extra stored fields are ignored instead of failing the decode and making readJson return null;
 * default values are always written out.
 */
private val storeJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Returns null when the key is missing or the stored JSON can't be decoded. */
internal fun <T> SharedPreferences.readJson(key: String, serializer: KSerializer<T>): T? =
    getString(key, null)?.let { raw -> runCatching { storeJson.decodeFromString(serializer, raw) }.getOrNull() }

internal fun <T> SharedPreferences.writeJson(key: String, serializer: KSerializer<T>, value: T) {
    edit { putString(key, storeJson.encodeToString(serializer, value)) }
}
