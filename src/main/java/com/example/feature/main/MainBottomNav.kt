/*
 * Holds shared parts of the main shell: the tab list and the bottom bar built from it, a snackbar
 * host fed by a nullable message, and a round avatar image. MainBottomNav draws one item per
 * MainTab and only reports taps, leaving the current tab to the caller. NoticeHost shows a message
 * and calls onShown once it is dismissed, so the owner can clear it.
 */
package com.example.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage

/**
 * Declaration order is the order of the bottom bar's items, since MainBottomNav walks entries.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Default.Home),
    DISCOVER("Discover", Icons.Default.Search),
    CREATE("Create", Icons.Default.AddBox),
    CRUSH("Crush", Icons.Default.Favorite),
    PROFILE("Profile", Icons.Default.Person)
}

@Composable
fun MainBottomNav(currentTab: MainTab, onTabSelected: (MainTab) -> Unit) {
    NavigationBar {
        MainTab.entries.forEach { tab ->
            NavigationBarItem(tab == currentTab, { onTabSelected(tab) }, { Icon(tab.icon, null) }, label = { Text(tab.label) })
        }
    }
}

/** Shows a screen's notice as a snackbar, then reports it shown. */
@Composable
fun NoticeHost(message: String?, onShown: () -> Unit, modifier: Modifier = Modifier) {
    val hostState = remember { SnackbarHostState() }
    // Keyed on the message, so a new message cancels the running effect, and a notice replaced
    // before dismissal never reaches onShown. showSnackbar suspends until the snackbar is gone, so
    // onShown runs after dismissal, and setting the message back to null readies the host for the
    // next one.
    LaunchedEffect(message) {
        message?.let {
            hostState.showSnackbar(it)
            onShown()
        }
    }
    SnackbarHost(hostState, modifier)
}

/** A round profile photo, a grey circle while it loads or when there is none. */
@Composable
fun Avatar(url: String?, size: Dp, modifier: Modifier = Modifier) {
    // The clip comes before the background, so the grey fill stays inside the circle; Crop fills
    // the circle without stretching the photo.
    AsyncImage(url, null, modifier.size(size).clip(CircleShape).background(Color(0xFFF2EAF3)), contentScale = ContentScale.Crop)
}
