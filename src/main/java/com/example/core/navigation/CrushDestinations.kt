package com.example.core.navigation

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
    const val MAIN = "main"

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
}
