/*
 * Holds the models for sending a secret crush and listing mutual matches, parsed leniently from
 * org.json. SendSecretCrushResult reads from two levels of the reply, and MatchItem drops rows
 * without a usable user.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class SendSecretCrushRequest(
    @SerializedName("user_id") val userId: Long
)

/** A sent crush; isMatched is true when the other user had already sent one back. */
data class SendSecretCrushResult(
    val success: Boolean,
    val isMatched: Boolean,
    val message: String?,
    val matchId: Long? = null,
    val matchedUser: User? = null
) {
    companion object {
        fun fromJson(json: JSONObject): SendSecretCrushResult {
            // success and message come from the top level, while is_matched, match_id and
            // matched_user come from "data" when it is present; a missing "success" counts as
            // true.
            val data = json.optJSONObject("data") ?: json
            return SendSecretCrushResult(
                success = json.optBoolean("success", true),
                isMatched = data.optBoolean("is_matched", false),
                message = json.optStringOrNull("message"),
                matchId = data.optIdOrNull("match_id"),
                matchedUser = data.optJSONObject("matched_user")?.let { User.fromJson(it) }
            )
        }
    }
}

/** A mutual crush: the other user and, when there is one, the last message between the two. */
data class MatchItem(
    val matchId: Long,
    val user: User,
    val matchedAt: String? = null,
    val lastMessage: String? = null
) {
    companion object {
        /**
         * Returns null when no positive user id is found, so callers can mapNotNull over rows. The
         * user is read from a nested "user" object or from the row itself, and matchId falls back
         * to "id", then to 0.
         */
        fun fromJson(json: JSONObject): MatchItem? {
            val user = User.fromJson(json.optJSONObject("user") ?: json)
            if (user.id <= 0L) return null
            return MatchItem(
                matchId = json.optLong("match_id", json.optLong("id", 0L)),
                user = user,
                matchedAt = json.optStringOrNull("matched_at"),
                lastMessage = json.optStringOrNull("last_message")
            )
        }
    }
}
