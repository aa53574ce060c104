/*
 * Helpers for building and reading Gson JsonObjects. json() turns key/value pairs into a request
 * body. The extension readers pull typed values out of responses and return a fallback instead of
 * throwing when a key is missing or can't be read.
 */
package com.soltalia.food.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            // A null value is stored as an empty string rather than JSON null, so the key is
            // always present in the body.
            null -> addProperty(key, "")
            is Number -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            is JsonArray -> add(key, value)
            is JsonObject -> add(key, value)
            else -> addProperty(key, value.toString())
        }
    }
}

fun JsonObject.array(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray()

fun JsonObject.string(key: String, fallback: String = ""): String =
    if (has(key) && !get(key).isJsonNull) get(key).asString else fallback

@JvmName("stringOf")
fun string(json: JsonObject, key: String, fallback: String = ""): String = json.string(key, fallback)

internal fun JsonObject.long(key: String, fallback: Long = 0): Long =
    runCatching { get(key).asLong }.getOrDefault(fallback)

internal fun JsonObject.int(key: String, fallback: Int = 0): Int =
    runCatching { get(key).asInt }.getOrDefault(fallback)

fun JsonObject.double(key: String, fallback: Double = 0.0): Double =
    runCatching { get(key).asDouble }.getOrDefault(fallback)

// Reads "<prefix>_<lang>", falling back to the unsuffixed "<prefix>" field.
fun JsonObject.localized(prefix: String, language: String): String {
    // Any language other than en or zh maps to id, so language "fr" with prefix "name" reads
    // "name_id", then falls back to "name", then to "".
    val lang = when (language) {
        "en" -> "en"
        "zh" -> "zh"
        else -> "id"
    }
    return string("${prefix}_$lang", string(prefix))
}

/**
 * Checks keys in order and returns the string for the first key whose value is not blank, or null
 * if none has one.
 */
fun JsonObject.image(vararg keys: String): String? =
    keys.asSequence().map { string(it) }.firstOrNull { it.isNotBlank() }
