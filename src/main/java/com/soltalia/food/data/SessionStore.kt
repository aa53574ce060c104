/*
 * Keeps a session token and a language code in private SharedPreferences. Reads fall back to
 * defaults, and writes use apply(), which updates memory at once and saves to disk asynchronously.
 */
package com.soltalia.food.data

import android.content.Context

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("kkd_buyer_session", Context.MODE_PRIVATE)

    fun token(): String = preferences.getString("token", "").orEmpty()
    fun language(): String = preferences.getString("language", "id") ?: "id"

    fun saveToken(value: String) {
        preferences.edit().putString("token", value).apply()
    }

    fun saveLanguage(value: String) {
        preferences.edit().putString("language", value).apply()
    }

    /**
     * Removes both keys, so token() then returns an empty string and language() returns "id".
     */
    fun clear() {
        preferences.edit().clear().apply()
    }
}
