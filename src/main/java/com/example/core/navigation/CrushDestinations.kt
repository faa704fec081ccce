package com.example.core.navigation

import android.net.Uri

/**
 * Route names of the app's screens.
 */
object CrushDestinations {
    const val START = "start"
    const val LOGIN = "login"
    const val FORGOT_PASSWORD = "forgot_password"
    const val ONBOARDING_IDENTITY = "onboarding_identity"
    const val ONBOARDING_PROFILE = "onboarding_profile"
    const val ONBOARDING_PHOTO = "onboarding_photo"
    const val ONBOARDING_INTERESTS = "onboarding_interests"
    const val COLLEGE_VERIFICATION = "college_verification"
    const val GALLERY = "gallery"
    const val MAIN = "main"
    const val CREATE_POST = "create_post"
    const val CREATE_STORY = "create_story"
    const val STORY_VIEWER = "story_viewer"
    const val PUBLIC_PROFILE = "profile/{userId}"
    const val FOLLOW_LIST = "follow_list/{mode}/{userId}?name={name}&username={username}"
    const val PHOTO_VIEWER = "photo_viewer?images={images}&index={index}&title={title}"
    const val MESSAGES = "messages"
    const val DIRECT_THREAD = "direct_thread/{userId}?name={name}&username={username}"
    const val NOTIFICATIONS = "notifications"
    const val SETTINGS = "settings"
    const val BLOCKED_ACCOUNTS = "blocked_accounts"

    fun publicProfile(userId: Long) = "profile/$userId"

    /** mode is "followers" or "following". */
    fun followList(mode: String, userId: Long, name: String, username: String) =
        "follow_list/$mode/$userId?name=${Uri.encode(name)}&username=${Uri.encode(username)}"

    /** The images travel in the route, one per line. */
    fun photoViewer(images: List<String>, index: Int, title: String) =
        "photo_viewer?images=${Uri.encode(images.joinToString("\n"))}&index=$index&title=${Uri.encode(title)}"

    fun directThread(userId: Long, name: String = "", username: String = "") =
        "direct_thread/$userId?name=${Uri.encode(name)}&username=${Uri.encode(username)}"

    /** Routes shown before the user is signed in; a notification's destination waits until after them. */
    val signedOutRoutes = setOf(START, LOGIN, FORGOT_PASSWORD)

    /**
     * The route of the onboarding step the server names; a finished account (or an unknown step)
     * goes to the main route.
     */
    fun routeForNextStep(nextStep: String?): String = when (nextStep?.trim()?.lowercase()) {
        "identity", "name", "username" -> ONBOARDING_IDENTITY
        "profile", "details" -> ONBOARDING_PROFILE
        "photo", "profile_photo" -> ONBOARDING_PHOTO
        "interests" -> ONBOARDING_INTERESTS
        "college", "college_verification", "verify_college" -> COLLEGE_VERIFICATION
        else -> MAIN
    }

    /**
     * The screen a notification opens: a message its thread, a follow or crush the sender's
     * profile, a match the Crush tab's conversation, anything else the notifications list.
     */
    fun routeForNotification(type: String?, actorId: Long?, actorName: String = "", actorUsername: String = ""): String {
        val id = actorId?.takeIf { it > 0L } ?: return NOTIFICATIONS
        return when (type) {
            "message", "match" -> directThread(id, actorName, actorUsername)
            "follow" -> publicProfile(id)
            else -> NOTIFICATIONS
        }
    }
}
