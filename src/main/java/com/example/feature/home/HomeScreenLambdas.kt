/*
 * Stores the home feed's fixed visuals as top-level composable lambdas: the header wordmark and
 * icons, story-row placeholders and empty state, feed skeleton cards, and button contents.
 * HomeScreen and its helpers pass these into slots such as LazyColumn items, Surface content and
 * Button content, or invoke them directly. Each lambda's type matches the slot it fills: item
 * lambdas take a LazyItemScope and, where needed, the Int index, and button labels take a
 * RowScope. Skeleton blocks are Surfaces whose size, shape and color do the drawing while their
 * content lambdas stay empty.
 */
package com.example.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

/**
 * HomeScreen puts this at the start of the header row, before the weighted spacer that pushes the
 * badge buttons to the end; the 4dp start padding indents the wordmark.
 */
internal val crushTitle: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The copy keeps the titleLarge defaults but overrides weight, size and spacing, so a
        // theme change to titleLarge alters only the remaining attributes.
        Text(
            text = "CRUSH",
            color = crushPink,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Black,
                fontSize = 22.sp,
                letterSpacing = 1.5.sp
            )
        )
    }
}

/**
 * Passed to BadgeButton, which draws the unread badge over this Box.
 */
internal val notificationsIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Default.NotificationsNone,
            contentDescription = "Notifications",
            modifier = Modifier.size(22.dp),
            tint = crushDark
        )
    }
}

/**
 * Drawn at 21dp rather than 22dp, beside the notifications icon in the header.
 */
internal val messagesIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Default.ChatBubbleOutline,
            contentDescription = "Messages",
            modifier = Modifier.size(21.dp),
            tint = crushDark
        )
    }
}

internal val smallAddStoryIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // Same icon and description as the next block but 13dp instead of 14dp.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add Story",
            modifier = Modifier.size(13.dp),
            tint = crushWhite
        )
    }
}

/**
 * StoriesRow draws this inside a pink-filled 68dp circle for the add-story bubble, and the white
 * tint stands out against that fill.
 */
internal val addStoryIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add Story",
            modifier = Modifier.size(14.dp),
            tint = crushWhite
        )
    }
}

/**
 * The Int item index is ignored, so every placeholder item renders identically.
 */
internal val storyPlaceholder: @Composable LazyItemScope.(Int) -> Unit = {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // clip comes before background so the fill is painted inside the circle; with the two
        // swapped, the square behind it would show.
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(Color(0xFFF3EDF5)),
            contentAlignment = Alignment.Center
        ) {
            // No progress value is passed, so the indicator spins indefinitely; the 24dp spinner
            // sits centred in the 68dp circle.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = crushPink,
                strokeWidth = 2.dp
            )
        }
        // The gap between the circle and the 44x9 label bar, making the placeholder 68 + 4 + 9 =
        // 81dp tall.
        Spacer(modifier = Modifier.height(4.dp))
        // clip before background gives the label bar its rounded 4dp corners.
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(9.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFF3EDF5))
        )
    }
}

/**
 * Content of noStoriesPill. The Surface passes its 68dp minimum height to this Row, so
 * CenterVertically centres the icon and text inside the pill.
 */
internal val noStoriesLabel: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null description keeps screen readers from announcing the icon; the adjacent text
        // carries the meaning.
        Icon(
            imageVector = Icons.Outlined.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFA096A5)
        )
        // 8dp between the 18dp camera icon and the label.
        Spacer(modifier = Modifier.width(8.dp))
        // Medium weight is set on top of bodySmall and replaces the style's own weight.
        Text(
            text = "No active stories yet",
            color = crushTextSecondaryLight,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The 68dp height matches the 68dp story placeholder circles, so the empty-state pill lines up
 * with them in the same row.
 */
internal val noStoriesPill: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier
            .height(68.dp)
            .padding(start = 2.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFF9F5FA),
        border = BorderStroke(1.dp, Color(0xFFEDE4F0)),
        content = noStoriesLabel
    )
}

/**
 * Vertical padding of 5dp on each card leaves 10dp between neighbouring skeleton cards (5 + 5) and
 * 10dp at each side.
 */
internal val feedSkeletonItem: @Composable LazyItemScope.(Int) -> Unit = {
    Box(
        modifier = Modifier
            .padding(
                horizontal = 10.dp,
                vertical = 5.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The card sets its own 280dp height, so each skeleton item is 290dp tall with the
        // vertical padding.
        FeedLoadingSkeletonCard()
    }
}

/**
 * The RowScope parameter means the caller's row lays these children out horizontally.
 */
internal val retryLabel: @Composable (RowScope) -> Unit = {
    Text(text = "Retry", fontWeight = FontWeight.Bold)
}

/**
 * HomeScreen shows this in a 64dp circle Surface. The Surface passes its size down as a minimum,
 * so the Box fills the circle and centres the 28dp icon 18dp from each edge.
 */
internal val noPostsIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.Default.DynamicFeed,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = crushPink
        )
    }
}

/**
 * Icon, 6dp gap, then label, laid out left to right by the caller's row.
 */
internal val createPostLabel: @Composable (RowScope) -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Create Post", fontWeight = FontWeight.Bold)
}

/**
 * These bodies are empty on purpose: the Surface shows only its shape and color, which forms a
 * grey skeleton block.
 */
internal val skeletonAvatar: @Composable () -> Unit = {
}

/**
 * Content for the 120x13 name bar.
 */
internal val skeletonNameBar: @Composable () -> Unit = {
}

internal val skeletonTimeBar: @Composable () -> Unit = {
}

/**
 * Content for the 170dp media block, the largest skeleton part.
 */
internal val skeletonMedia: @Composable () -> Unit = {
}

internal val skeletonLikesBar: @Composable () -> Unit = {
}

internal val skeletonActionBar: @Composable () -> Unit = {
}

/**
 * fillMaxSize with SpaceBetween pins the header row to the top and the footer row to the bottom,
 * with the 170dp media block between them in whatever space the caller's card height leaves.
 */
internal val skeletonCardContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(all = 14.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: the avatar circle, a 12dp gap, then the two stacked text bars.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The 40dp circle matches the 40dp Avatar in PostCard's header.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = CircleShape,
                color = Color(0xFFF2EAF3),
                content = skeletonAvatar
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The two text bars plus spacer take 13 + 6 + 10 = 29dp, which fits inside the 40dp
            // avatar, so the avatar sets the row height.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name bar, 120dp wide, sits as a heading over the shorter time bar.
                Surface(
                    modifier = Modifier
                        .width(120.dp)
                        .height(13.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFF2EAF3),
                    content = skeletonNameBar
                )
                Spacer(modifier = Modifier.height(6.dp))
                // A paler tint than the name bar marks this as the secondary line.
                Surface(
                    modifier = Modifier
                        .width(80.dp)
                        .height(10.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFF7F1F7),
                    content = skeletonTimeBar
                )
            }
        }
        // Fixed at 170dp tall, whereas PostCard's real media area is square.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFF9F5FA),
            content = skeletonMedia
        )
        // SpaceBetween pushes the 60dp bar to the start edge and the 36dp bar to the end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // A 60dp bar in the likes position at the start of the footer.
            Surface(
                modifier = Modifier
                    .width(60.dp)
                    .height(14.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFFF2EAF3),
                content = skeletonLikesBar
            )
            // A 36dp bar at the far end of the footer.
            Surface(
                modifier = Modifier
                    .width(36.dp)
                    .height(14.dp),
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFFF2EAF3),
                content = skeletonActionBar
            )
        }
    }
}
