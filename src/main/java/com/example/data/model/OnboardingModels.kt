/*
 * Holds the request bodies and replies for onboarding: name and username, profile details, chosen
 * interests and the username check. Replies are read leniently from org.json, and the payload may
 * sit inside "data", inside "user" or at the top level.
 */
package com.example.data.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class SaveProfileIdentityRequest(
    val name: String,
    val username: String
)

/**
 * Only academic_year is renamed for Gson; the other fields go out under their own names.
 */
data class SaveProfileRequest(
    val course: String,
    @SerializedName("academic_year") val academicYear: Int,
    val gender: String,
    val bio: String
)

/**
 * Sent as {"interest_ids": [...]}.
 */
data class SaveInterestsRequest(
    @SerializedName("interest_ids") val interestIds: List<Long>
)

data class UsernameAvailability(
    val username: String,
    val available: Boolean,
    val message: String?
)

/** The reply of profile/check-username.php. */
data class CheckUsernameResponse(
    val success: Boolean,
    val data: UsernameAvailability?,
    val message: String
)

data class ProfileIdentityData(
    val name: String,
    val username: String
) {
    companion object {
        fun fromJson(json: JSONObject): ProfileIdentityData {
            // Looks in "data" first, then in "user", then in the object itself; a missing name or
            // username gives "".
            val data = json.optJSONObject("data") ?: json.optJSONObject("user") ?: json
            return ProfileIdentityData(
                name = data.optStringOrNull("name") ?: "",
                username = data.optStringOrNull("username") ?: ""
            )
        }
    }
}

data class Interest(
    val id: Long,
    val name: String,
    val category: String? = null
)

/** The interests to choose from and the ids the user has already chosen. */
data class InterestsResponseData(
    val interests: List<Interest>,
    val selectedIds: Set<Long>
) {
    companion object {
        fun fromJson(json: JSONObject): InterestsResponseData {
            val data = json.optJSONObject("data") ?: json
            val array = data.optJSONArray("interests")
            // Entries that are not objects are skipped, and a missing id reads as 0.
            val interests = (0 until (array?.length() ?: 0)).mapNotNull { i ->
                array?.optJSONObject(i)?.let {
                    Interest(it.optLong("id"), it.optString("name"), it.optStringOrNull("category"))
                }
            }
            val selected = data.optJSONArray("selected_ids")
            return InterestsResponseData(
                interests = interests,
                selectedIds = (0 until (selected?.length() ?: 0)).map { selected!!.optLong(it) }.toSet()
            )
        }
    }
}
