/*
 * Draws one chat message as a bubble, plus a centered date label used between groups of messages.
 * MessageBubble derives its shape, fill, padding, alignment and text color from message.isMine, so
 * own messages sit on the right with the first gradient and partner messages sit on the left with
 * the second. isConsecutive tightens the top spacing and one top corner. Below the bubble, an
 * optional timestamp row passes createdAt through formatMessageTime and adds a read-receipt icon
 * only for own messages. ChatDateDivider stands alone and shares no state with the bubble.
 */
package com.example.feature.messages.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.DirectMessage
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

@Composable
fun MessageBubble(
    message: DirectMessage,
    isConsecutive: Boolean = false,
    showTimestamp: Boolean = true,
    modifier: Modifier = Modifier
) {
    val isMine = message.isMine

    // Asymmetric corner radius for "tail" effect
    val bubbleShape = if (isMine) {
        // For own messages the bottomEnd corner is the sharpest at 4.dp. A consecutive bubble also
        // drops topEnd from 18.dp to 6.dp, so it sits tighter against the bubble above it on the
        // same side.
        RoundedCornerShape(
            topStart = 18.dp,
            topEnd = if (isConsecutive) 6.dp else 18.dp,
            bottomStart = 18.dp,
            bottomEnd = 4.dp
        )
    } else {
        // This is the mirror of the own-message shape: the sharp corner is bottomStart, and
        // topStart shrinks for consecutive partner messages.
        RoundedCornerShape(
            topStart = if (isConsecutive) 6.dp else 18.dp,
            topEnd = 18.dp,
            bottomStart = 4.dp,
            bottomEnd = 18.dp
        )
    }

    val gradient = if (isMine) {
        Brush.linearGradient(
            colors = listOf(
                Color(0xFFFF2D78),
                crushPink
            )
        )
    } else {
        Brush.linearGradient(
            colors = listOf(
                Color(0xFFF2EFF5),
                Color(0xFFEDE9F1)
            )
        )
    }

    // Horizontal padding is mirrored, with 48.dp on the far side, so a bubble never reaches the
    // opposite edge. Between two consecutive bubbles the gap is 1.5.dp top plus 1.5.dp bottom,
    // which is 3.dp, against 5.5.dp when the next message is not consecutive. The test tag embeds
    // message.id, so two messages with the same id get the same tag.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = if (isMine) 48.dp else 12.dp,
                end = if (isMine) 12.dp else 48.dp,
                top = if (isConsecutive) 1.5.dp else 4.dp,
                bottom = 1.5.dp
            )
            .testTag(if (isMine) "message_bubble_mine_${message.id}" else "message_bubble_partner_${message.id}"),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // widthIn sets only a maximum, so short messages shrink to fit their text while long ones
        // wrap at 290.dp.
        Column(
            modifier = Modifier.widthIn(max = 290.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            // clip comes before background so the gradient is painted inside the rounded shape.
            // padding comes after background, so the fill also covers the 13.dp by 9.dp inset
            // around the text.
            Box(
                modifier = Modifier
                    .clip(bubbleShape)
                    .background(gradient)
                    .padding(horizontal = 13.dp, vertical = 9.dp)
            ) {
                // The full message text is shown with no line limit, so long messages grow
                // vertically inside the width cap.
                Text(
                    text = message.message,
                    color = if (isMine) crushWhite else crushDark,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 15.sp,
                        lineHeight = 20.sp
                    )
                )
            }

            // The whole timestamp row, read receipt included, is skipped when createdAt is null,
            // empty or whitespace. In that case an own message shows no receipt either.
            if (showTimestamp && !message.createdAt.isNullOrBlank()) {
                Row(
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
                    horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = formatMessageTime(message.createdAt),
                        color = Color(0xFF9E9AA7),
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Normal
                        )
                    )
                    // Partner messages show only the time; the receipt icons apply to own messages
                    // alone.
                    if (isMine) {
                        // This 3.dp gap separates the time text from the receipt icon.
                        Spacer(Modifier.width(3.dp))
                        // Read receipt: double check for read, single check for sent
                        if (message.isRead) {
                            Icon(
                                Icons.Default.DoneAll,
                                contentDescription = "Read",
                                modifier = Modifier.size(12.dp),
                                tint = crushPink
                            )
                        } else {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = "Sent",
                                modifier = Modifier.size(11.dp),
                                tint = Color(0xFFA5A0AD)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ChatDateDivider(
    dateText: String,
    modifier: Modifier = Modifier
) {
    // The full-width Box centers a rounded pill. dateText is shown exactly as given and also forms
    // the test tag, so the caller must pass text that is already formatted.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFEDE8F2),
            modifier = Modifier.testTag("chat_date_divider_$dateText")
        ) {
            Text(
                text = dateText,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                color = crushTextSecondaryLight,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}

/**
 * Only this file can call this function, and it leaves all parsing and clock formatting to
 * CrushTimeFormatter.formatClockTime.
 */
private fun formatMessageTime(rawTime: String): String {
    val formatted = CrushTimeFormatter.formatClockTime(rawTime)
    // When the formatter gives back a blank string, the raw createdAt text is shown instead, so
    // the timestamp line is never empty; the caller already ensures rawTime is not blank.
    return formatted.ifBlank { rawTime }
}
