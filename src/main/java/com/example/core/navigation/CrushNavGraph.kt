package com.example.core.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.data.model.FollowListMode
import com.example.data.model.NetworkResult
import com.example.data.repository.AuthRepository
import com.example.feature.auth.ForgotPasswordScreen
import com.example.feature.auth.LoginScreen
import com.example.feature.college.verify.CollegeVerificationScreen
import com.example.feature.create.CreatePostScreen
import com.example.feature.main.MainShellScreen
import com.example.feature.messages.MessagesScreen
import com.example.feature.messages.thread.DirectThreadScreen
import com.example.feature.notifications.NotificationsScreen
import com.example.feature.onboarding.IdentityScreen
import com.example.feature.onboarding.InterestsScreen
import com.example.feature.onboarding.ProfileDetailsScreen
import com.example.feature.photoviewer.PhotoViewerScreen
import com.example.feature.profile.follow.FollowersFollowingScreen
import com.example.feature.profile.photo.GalleryScreen
import com.example.feature.profile.photo.ProfilePhotoScreen
import com.example.feature.profile.publicprofile.PublicProfileScreen
import com.example.feature.settings.BlockedAccountsScreen
import com.example.feature.settings.SettingsScreen
import com.example.feature.story.CreateStoryScreen
import com.example.feature.story.StorySessionState
import com.example.feature.story.StoryViewerScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Signed out it opens the login screen; signed in it opens the route the profile status names.
 * A pending notification destination is opened once the user is past the signed-out screens.
 */
@Composable
fun CrushNavGraph(
    pendingNotificationDestination: String?,
    onNotificationHandled: () -> Unit,
    navController: NavHostController = rememberNavController()
) {
    val context = LocalContext.current
    val authRepository = remember { AuthRepository.getInstance(context) }
    val startDestination = remember {
        if (authRepository.hasStoredToken()) CrushDestinations.START else CrushDestinations.LOGIN
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    LaunchedEffect(pendingNotificationDestination, currentRoute) {
        val destination = pendingNotificationDestination ?: return@LaunchedEffect
        if (currentRoute != null && currentRoute !in CrushDestinations.signedOutRoutes) {
            navController.navigate(destination) { launchSingleTop = true }
            onNotificationHandled()
        }
    }

    /** Opens a route as the new root, so back does not return to login or onboarding. */
    val openAsRoot: (String) -> Unit = { route ->
        navController.navigate(route) {
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }

    // Results are handled on Main: navigation must run on the main thread whatever the
    // composition's effect dispatcher is (a test's may resume on the caller's thread).
    val scope = rememberCoroutineScope()

    /** Opens the route of a fresh profile status: the next onboarding step, or the main route. */
    val openNextStep: () -> Unit = {
        scope.launch(Dispatchers.Main) {
            authRepository.getProfileStatus().collect { result ->
                when (result) {
                    is NetworkResult.Success -> openAsRoot(CrushDestinations.routeForNextStep(result.data.nextStep))
                    is NetworkResult.Error -> {
                        if (result.isUnauthorized) authRepository.clearStoredToken()
                        openAsRoot(CrushDestinations.LOGIN)
                    }
                    else -> Unit
                }
            }
        }
    }

    /** Ends the session and returns to login. */
    val logout: () -> Unit = {
        scope.launch(Dispatchers.Main) {
            authRepository.logout()
            openAsRoot(CrushDestinations.LOGIN)
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable(CrushDestinations.START) {
            LaunchedEffect(Unit) { openNextStep() }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        composable(CrushDestinations.LOGIN) {
            LoginScreen(
                onNavigate = { route, isLoginSuccess ->
                    if (isLoginSuccess) openAsRoot(route) else navController.navigate(route)
                }
            )
        }
        composable(CrushDestinations.FORGOT_PASSWORD) {
            ForgotPasswordScreen(onBackToLogin = { navController.popBackStack(CrushDestinations.LOGIN, inclusive = false) })
        }
        // ---- Onboarding ----
        composable(CrushDestinations.ONBOARDING_IDENTITY) {
            IdentityScreen(onSaved = openNextStep)
        }
        composable(CrushDestinations.ONBOARDING_PROFILE) {
            ProfileDetailsScreen(onSaved = openNextStep)
        }
        composable(CrushDestinations.ONBOARDING_PHOTO) {
            ProfilePhotoScreen(
                onUploaded = openNextStep,
                onManageGallery = { navController.navigate(CrushDestinations.GALLERY) }
            )
        }
        composable(CrushDestinations.GALLERY) {
            GalleryScreen(onDone = { navController.popBackStack() })
        }
        composable(CrushDestinations.ONBOARDING_INTERESTS) {
            InterestsScreen(onSaved = openNextStep)
        }
        composable(CrushDestinations.COLLEGE_VERIFICATION) {
            CollegeVerificationScreen(onVerified = openNextStep)
        }
        // ---- Main shell ----
        composable(CrushDestinations.MAIN) {
            val go: (String) -> Unit = { navController.navigate(it) }
            MainShellScreen(
                onNavigateToMessages = { go(CrushDestinations.MESSAGES) },
                onNavigateToNotifications = { go(CrushDestinations.NOTIFICATIONS) },
                onNavigateToCreatePost = { go(CrushDestinations.CREATE_POST) },
                onNavigateToCreateStory = { go(CrushDestinations.CREATE_STORY) },
                onNavigateToStoryViewer = { go(CrushDestinations.STORY_VIEWER) },
                onNavigateToProfile = { go(CrushDestinations.publicProfile(it)) },
                onNavigateToMatch = { go(CrushDestinations.directThread(it)) },
                onNavigateToFollowers = { id, name, user -> go(CrushDestinations.followList("followers", id, name, user)) },
                onNavigateToFollowing = { id, name, user -> go(CrushDestinations.followList("following", id, name, user)) },
                onNavigateToEditProfile = { go(CrushDestinations.ONBOARDING_PROFILE) },
                onNavigateToSettings = { go(CrushDestinations.SETTINGS) },
                onViewPhoto = { images, index, title -> go(CrushDestinations.photoViewer(images, index, title)) },
                onLogout = logout
            )
        }
        composable(CrushDestinations.CREATE_POST) {
            CreatePostScreen(onBack = { navController.popBackStack() })
        }
        // ---- Profiles, follows, photo viewer ----
        // Their arguments are undeclared, so each is read as the string in the route.
        composable(CrushDestinations.PUBLIC_PROFILE) { entry ->
            PublicProfileScreen(
                userId = entry.arguments!!.getString("userId")!!.toLong(),
                onBack = { navController.popBackStack() },
                onNavigate = { navController.navigate(it) }
            )
        }
        composable(CrushDestinations.FOLLOW_LIST) { entry ->
            val args = entry.arguments!!
            FollowersFollowingScreen(
                mode = FollowListMode.valueOf(args.getString("mode")!!.uppercase()),
                userId = args.getString("userId")!!.toLong(),
                name = args.getString("name").orEmpty(),
                username = args.getString("username").orEmpty(),
                onBack = { navController.popBackStack() },
                onOpenProfile = { navController.navigate(CrushDestinations.publicProfile(it)) }
            )
        }
        composable(CrushDestinations.PHOTO_VIEWER) { entry ->
            val args = entry.arguments!!
            PhotoViewerScreen(
                images = args.getString("images")!!.split("\n"),
                index = args.getString("index")!!.toInt(),
                title = args.getString("title").orEmpty(),
                onClose = { navController.popBackStack() }
            )
        }
        // ---- Messages and notifications ----
        composable(CrushDestinations.MESSAGES) {
            MessagesScreen(
                onBack = { navController.popBackStack() },
                onOpenThread = { user -> navController.navigate(CrushDestinations.directThread(user.id, user.name, user.username)) }
            )
        }
        composable(CrushDestinations.DIRECT_THREAD) {
            DirectThreadScreen(onBack = { navController.popBackStack() })
        }
        composable(CrushDestinations.NOTIFICATIONS) {
            NotificationsScreen(
                onBack = { navController.popBackStack() },
                onOpenRoute = { route -> navController.navigate(route) { launchSingleTop = true } }
            )
        }
        // ---- Stories ----
        composable(CrushDestinations.CREATE_STORY) {
            CreateStoryScreen(onBack = { navController.popBackStack() })
        }
        composable(CrushDestinations.STORY_VIEWER) {
            StoryViewerScreen(onClose = {
                StorySessionState.close()
                // The home stories row reloads.
                StorySessionState.refreshTrigger++
                navController.popBackStack(CrushDestinations.STORY_VIEWER, inclusive = true)
            })
        }
        // ---- Settings ----
        composable(CrushDestinations.SETTINGS) {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onOpenBlockedAccounts = { navController.navigate(CrushDestinations.BLOCKED_ACCOUNTS) },
                onLogout = logout
            )
        }
        composable(CrushDestinations.BLOCKED_ACCOUNTS) {
            BlockedAccountsScreen(onBack = { navController.popBackStack() })
        }
    }
}
