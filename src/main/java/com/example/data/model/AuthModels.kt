/*
 * Holds the login request, the user, the onboarding status and lenient org.json readers that the
 * other model files share. Each fromJson tolerates missing keys, JSON null and alternate key names
 * and falls back to defaults instead of throwing. The request classes are serialized with Gson
 * names.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject

data class LoginRequest(val login: String, val password: String)

/** Reads a string that may be missing or JSON null as null. */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }

/** Reads a positive id that may be missing or JSON null as null. */
internal fun JSONObject.optIdOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key, 0L).takeIf { it > 0L }

/**
 * Turns an array of plain values or objects into strings: an object gives its "name", other values
 * their text (5 gives "5"), and nulls and blanks are dropped; a null array gives an empty list.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { i ->
        when (val v = opt(i)) {
            is JSONObject -> v.optStringOrNull("name")
            null, JSONObject.NULL -> null
            else -> v.toString().takeIf { it.isNotBlank() }
        }
    }

data class User(
    val id: Long,
    val name: String = "",
    val username: String = "",
    val email: String? = null,
    val profilePhoto: String? = null,
    val bio: String? = null,
    val course: String? = null,
    val academicYear: Int? = null,
    val gender: String? = null,
    val collegeId: Long? = null,
    val collegeName: String? = null,
    val isDiscoverable: Boolean = true,
    val interests: List<String> = emptyList(),
    val followersCount: Int = 0,
    val followingCount: Int = 0
) {
    companion object {
        /**
         * id falls back to "user_id", so {"user_id": 7} gives 7 and neither key gives 0; a zero or
         * negative academic_year becomes null, a college_id of 0 becomes null, and a missing
         * is_discoverable counts as true.
         */
        fun fromJson(json: JSONObject): User = User(
            id = json.optLong("id", json.optLong("user_id", 0L)),
            name = json.optStringOrNull("name") ?: "",
            username = json.optStringOrNull("username") ?: "",
            email = json.optStringOrNull("email"),
            profilePhoto = json.optStringOrNull("profile_photo") ?: json.optStringOrNull("photo"),
            bio = json.optStringOrNull("bio"),
            course = json.optStringOrNull("course"),
            academicYear = json.optInt("academic_year", 0).takeIf { it > 0 },
            gender = json.optStringOrNull("gender"),
            collegeId = json.optIdOrNull("college_id"),
            collegeName = json.optStringOrNull("college_name"),
            isDiscoverable = json.optBoolean("is_discoverable", true),
            interests = json.optJSONArray("interests").strings(),
            followersCount = json.optInt("followers_count", 0),
            followingCount = json.optInt("following_count", 0)
        )
    }
}

/**
 * Where the account stands in onboarding; nextStep names the step the app opens next.
 */
data class ProfileStatus(
    val nextStep: String?,
    val collegeName: String? = null,
    val collegeId: Long? = null,
    val collegeVerified: Boolean = false
) {
    companion object {
        fun fromJson(json: JSONObject): ProfileStatus {
            // Accepts both a {"data": {...}} envelope and a flat object with the same keys.
            val data = json.optJSONObject("data") ?: json
            return ProfileStatus(
                nextStep = data.optStringOrNull("next_step"),
                collegeName = data.optStringOrNull("college_name"),
                collegeId = data.optIdOrNull("college_id"),
                collegeVerified = data.optBoolean("college_verified", false)
            )
        }
    }
}

/** The body of calls that act on one other user. */
data class UserIdRequest(
    @SerializedName("user_id") val userId: Long
)

/**
 * user_id goes out under its snake_case name through Gson; reason and description keep their own
 * names.
 */
data class ReportUserRequest(
    @SerializedName("user_id") val userId: Long,
    val reason: String,
    val description: String?
)
