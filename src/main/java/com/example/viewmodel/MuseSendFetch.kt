/*
 * Calls SupabaseApi.askMuse with the given token, text and pending string, and returns its Result
 * of a JSON object.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

import org.json.JSONObject

class MuseSendFetch(private val token: String, private val text: String, private val pending: String) {
    suspend operator fun invoke(): Result<JSONObject> =
        SupabaseApi.askMuse(token, text, pending)
}
