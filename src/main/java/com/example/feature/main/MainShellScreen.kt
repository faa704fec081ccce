/*
 * Builds the main tabbed shell: a Scaffold with a bottom navigation bar, a snackbar host and a
 * crossfading content area that shows one feature screen per MainTab. MainShellViewModel supplies
 * the selected tab, the current user, the home reselect trigger and any pending snackbar text, and
 * receives tab changes back from the bottom bar and from child screens. ActivityBadgeViewModel
 * supplies the unread counts passed to HomeScreen and refreshes them on each resume or when
 * HomeScreen asks. On first composition it sets up notification channels and periodic sync, and on
 * Android 13 and later asks for the notification permission at most once per install's
 * preferences.
 */
package com.example.feature.main

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.core.notification.CrushNotificationManager
import com.example.core.notification.NotificationSyncWorker
import com.example.feature.create.CreatePlaceholderScreen
import com.example.feature.crush.CrushScreen
import com.example.feature.discover.DiscoverScreen
import com.example.feature.home.HomeScreen
import com.example.feature.profile.ProfileScreen
import com.example.ui.theme.crushWarmBackground

@Composable
fun MainShellScreen(
    onNavigateToMessages: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToCreatePost: () -> Unit,
    onNavigateToCreateStory: () -> Unit = {},
    onNavigateToStoryViewer: () -> Unit = {},
    onNavigateToProfile: (userId: Long) -> Unit = {},
    onNavigateToMatch: (Long) -> Unit = {},
    onNavigateToFollowers: (Long, String, String) -> Unit = { _, _, _ -> },
    onNavigateToFollowing: (Long, String, String) -> Unit = { _, _, _ -> },
    onNavigateToEditProfile: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onViewPhoto: (images: List<String>, selectedImageIndex: Int, title: String) -> Unit = { _, _, _ -> },
    onLogout: () -> Unit,
    viewModel: MainShellViewModel = viewModel(),
    badgeViewModel: ActivityBadgeViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // Each collectAsState turns a view model flow into Compose state, so any new emission
    // recomposes the shell and the tab content that reads it.
    val uiState by viewModel.uiState.collectAsState()
    val homeReselectTrigger by viewModel.homeReselectTrigger.collectAsState()
    val notificationUnreadCount by badgeViewModel.notificationUnreadCount.collectAsState()
    val messageUnreadCount by badgeViewModel.messageUnreadCount.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    val context = LocalContext.current
    // The result callback ignores whether the permission was granted and reruns channel setup and
    // sync scheduling either way, so both follow the user's answer.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        CrushNotificationManager.initNotificationChannels(context)
        NotificationSyncWorker.schedulePeriodicSync(context)
    }

    // Keyed on Unit, this runs once each time the shell enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        CrushNotificationManager.initNotificationChannels(context)
        NotificationSyncWorker.schedulePeriodicSync(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val prefs = context.getSharedPreferences("crush_permission_prefs", Context.MODE_PRIVATE)
            val hasAsked = prefs.getBoolean("has_asked_post_notifications", false)
            if (!hasAsked) {
                // The flag is saved before the dialog opens, so a denial, a dismissal or a process
                // death before the result arrives still counts as asked and the prompt is not
                // shown again.
                prefs.edit().putBoolean("has_asked_post_notifications", true).apply()
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Keyed on the lifecycle owner so that, if the owner changes, the old observer is removed and
    // a new one is added to the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs on every resume, including the first one after the observer is added, so
                // badge counts are reloaded whenever the host comes back to the foreground.
                badgeViewModel.refreshBadges()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Show the pending snackbar message, then clear it
    LaunchedEffect(uiState.snackbarMessage) {
        // A null message does nothing. showSnackbar suspends until the snackbar is dismissed or
        // times out, and only then is the notice cleared. A new message restarts this effect and
        // cancels the wait for the old one.
        uiState.snackbarMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.clearNotice()
        }
    }

    // A target equal to the signed-in user's id stays inside the shell. With user id 42, a tap on
    // user 42 selects the PROFILE tab, while a tap on user 7 calls onNavigateToProfile(7). With no
    // user or an id of 0 or below, every target uses the callback.
    val handleNavigateToProfile: (userId: Long) -> Unit = { targetUserId ->
        val currentUserId = uiState.user?.id
        if (currentUserId != null && currentUserId > 0L && targetUserId == currentUserId) {
            // Reuses the embedded profile tab instead of opening a separate profile screen for
            // oneself.
            viewModel.selectTab(MainTab.PROFILE)
        } else {
            onNavigateToProfile(targetUserId)
        }
    }

    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("main_shell_screen"),
        bottomBar = {
            MainBottomNav(
                currentTab = uiState.currentTab,
                onTabSelected = { viewModel.selectTab(it) }
            )
        },
        snackbarHost = {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.testTag("main_snackbar_host")
            )
        },
        containerColor = crushWarmBackground
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Content is drawn from the tab lambda parameter, not from uiState.currentTab, so the
            // outgoing screen keeps its own tab during the 200 ms fade.
            Crossfade(
                targetState = uiState.currentTab,
                animationSpec = tween(durationMillis = 200),
                label = "tab_crossfade"
            ) { tab ->
                when (tab) {
                    // HomeScreen is the only tab given the badge counts and the reselect trigger,
                    // and it can ask for a badge refresh itself.
                    MainTab.HOME -> HomeScreen(
                        currentUser = uiState.user,
                        homeReselectTrigger = homeReselectTrigger,
                        onRefreshBadges = { badgeViewModel.refreshBadges() },
                        onNavigateToMessages = onNavigateToMessages,
                        onNavigateToNotifications = onNavigateToNotifications,
                        onNavigateToCreatePost = onNavigateToCreatePost,
                        onNavigateToCreateStory = onNavigateToCreateStory,
                        onNavigateToStoryViewer = onNavigateToStoryViewer,
                        onNavigateToProfile = handleNavigateToProfile,
                        onViewPhoto = onViewPhoto,
                        notificationUnreadCount = notificationUnreadCount,
                        messageUnreadCount = messageUnreadCount
                    )
                    MainTab.DISCOVER -> DiscoverScreen(onNavigateToProfile = handleNavigateToProfile)
                    // The create tab only forwards the two create callbacks, so choosing post or
                    // story leaves the shell.
                    MainTab.CREATE -> CreatePlaceholderScreen(
                        onNavigateToCreatePost = onNavigateToCreatePost,
                        onNavigateToCreateStory = onNavigateToCreateStory
                    )
                    // Asking to discover from the crush tab switches tabs inside the shell rather
                    // than calling an outer navigation callback.
                    MainTab.CRUSH -> CrushScreen(
                        onNavigateToProfile = handleNavigateToProfile,
                        onNavigateToMatch = onNavigateToMatch,
                        onNavigateToDiscover = {
                            viewModel.selectTab(MainTab.DISCOVER)
                        }
                    )
                    // ProfileScreen reports a single photo, which is wrapped in a one-element list
                    // with index 0 to fit the shared onViewPhoto signature.
                    MainTab.PROFILE -> ProfileScreen(
                        user = uiState.user,
                        onNavigateToEditProfile = onNavigateToEditProfile,
                        onNavigateToSettings = onNavigateToSettings,
                        onLogout = onLogout,
                        onNavigateToFollowers = onNavigateToFollowers,
                        onNavigateToFollowing = onNavigateToFollowing,
                        onViewPhoto = { url, title ->
                            onViewPhoto(listOf(url), 0, title)
                        }
                    )
                }
            }
        }
    }
}
