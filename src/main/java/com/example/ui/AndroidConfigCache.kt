/*
 * Keeps one config JSON string under a fixed key in a private SharedPreferences file, opened from
 * the application context.
 */
package com.example.ui

import android.content.Context

import com.example.onboarding.ConfigCache

/** Persists the config JSON via SharedPreferences. */
class AndroidConfigCache(context: Context) : ConfigCache {
    private val prefs = context.applicationContext
        .getSharedPreferences("askmuse_config", Context.MODE_PRIVATE)

    override fun load(): String? = prefs.getString("app_config", null)

    override fun save(json: String) {
        // apply() writes to disk in the background, but a load right after save already returns
        // the new value.
        prefs.edit().putString("app_config", json).apply()
    }
}
