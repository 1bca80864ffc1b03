/*
 * Wraps an OnbReply by parsing its body with MiniJson into flags and text, and keeps the parsed
 * map for any other fields.
 */
package com.example.onboarding

data class TrialReply(
    val status: Int,
    val ok: Boolean,
    val disabled: Boolean,
    val refused: String,
    val message: String,
    val json: Map<String, Any?>,
) {
    /**
     * Status 0, or any status of 500 and up, counts as failed; a 4xx such as 404 does not.
     */
    val failed get() = status == 0 || status >= 500

    companion object {
        fun of(r: OnbReply): TrialReply {
            val j = MiniJson.obj(r.body)
            // The flags are set only when the JSON holds the boolean true, so a string "true"
            // gives false; a blank message falls back to the error field.
            return TrialReply(
                status = r.status,
                ok = j["ok"] == true,
                disabled = j["disabled"] == true,
                refused = str(j, "refused"),
                message = str(j, "message").ifBlank { str(j, "error") },
                json = j,
            )
        }
    }
}
