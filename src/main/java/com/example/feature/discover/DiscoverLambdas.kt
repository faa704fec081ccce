/*
 * Holds the Discover screen's fixed visuals as stored composable lambdas. These are the header
 * title, the search field's placeholder and icons, the report and close icons, the details
 * placeholder, and a loading skeleton built from tinted Surfaces. DiscoverScreen and ReportDialog
 * invoke these values directly or pass them into their own slots, so the object keeps no state and
 * needs no call order. In the skeleton, every visible shape comes from a Surface's size, shape and
 * color, and the empty lambdas only fill the content slots.
 */
package com.example.feature.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.crushDark
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushTextSecondaryLight
import com.example.ui.theme.crushWhite

/**
 * Every member is an internal val rather than a function, so each holds one lambda instance that
 * callers either pass to slots such as placeholder and leadingIcon or invoke directly.
 */
object DiscoverLambdas {
  /**
   * Bold is layered onto the theme's titleLarge through copy, so the size and the other attributes
   * still follow the theme.
   */
  internal val title: @Composable () -> Unit = {
      Text(text = "Discover Students", color = crushDark, style =
          MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
}

  /**
   * Drawn at 22dp in crushDark; DiscoverScreen wraps it in an IconButton that calls refresh.
   */
  internal val refreshIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh", modifier = Modifier.size(22.dp), tint =
          crushDark)
}

  /**
   * Shown by the search field only while its query is empty; the text itself filters nothing,
   * because the query goes to DiscoverViewModel.onQueryChange.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
      Text(text = "Search by name, college, major, interest...", color = crushTextSecondaryLight,
          fontSize = 13.sp)
}

  /**
   * Pink leading icon of the search field, drawn at 20dp, a little smaller than the 22dp refresh
   * icon.
   */
  internal val searchIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Search, contentDescription = "Search", modifier = Modifier.size(20.dp), tint =
          crushPink)
}

  /**
   * Content of the trailing clear button, which DiscoverScreen adds only while the query is not
   * empty.
   */
  internal val clearIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear search", modifier = Modifier.size(18.dp), tint =
          crushTextSecondaryLight)
}

  /**
   * DiscoverScreen places this inside a 72dp Box above the "No students found" text.
   */
  internal val noResultsIcon: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center) {
    // A null description marks this large icon as decorative, so accessibility services skip it.
    // The search field icon above keeps its label.
    Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(36.dp), tint = crushPink)
  }
}

  /**
   * The 16dp white flag is the content of each user row's Button, whose crushDark container
   * supplies the contrast behind it.
   */
  internal val reportIcon: @Composable () -> Unit = {
      Box(contentAlignment = Alignment.Center) {
    // The Box adds no background, so anything behind the white glyph must come from the caller.
    Icon(imageVector = Icons.Default.Flag, contentDescription = "Report User", modifier = Modifier.size(16.dp), tint =
        crushWhite)
  }
}

  // Empty content for the skeleton placeholder surfaces below.
  internal val imageBlock: @Composable () -> Unit = {  }

  /**
   * Each placeholder Surface gets its own empty lambda because Surface needs a content slot even
   * when nothing is drawn.
   */
  internal val titleBar: @Composable () -> Unit = {  }

  internal val subtitleBar: @Composable () -> Unit = {  }

  internal val firstButtonBar: @Composable () -> Unit = {  }

  internal val secondButtonBar: @Composable () -> Unit = {  }

  // Loading skeleton: image block followed by title, subtitle and two button placeholders.
  internal val loadingSkeleton: @Composable () -> Unit = {
      Column(
      modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
  ) {
    // A 160dp block stands in for the card image, in a different tint from the bars below so the
    // two areas read apart.
    Surface(modifier = Modifier.fillMaxWidth().height(160.dp),
        color = Color(0xFFF2EAF4), content = imageBlock)
    // Padding applies only to the text and button placeholders, so the image block above stays
    // edge to edge.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
      // The title bar (140x16) is wider and taller than the subtitle bar (90x12), so the skeleton
      // mirrors a heading over a shorter line.
      Surface(
          modifier = Modifier.width(140.dp).height(16.dp),
          shape = RoundedCornerShape(4.dp),
          color = Color(0xFFF0E6F2),
          content = titleBar
      )
      // Same tint and 4dp corners as the title bar; only the size differs.
      Surface(
          modifier = Modifier.width(90.dp).height(12.dp),
          shape = RoundedCornerShape(4.dp),
          color = Color(0xFFF0E6F2),
          content = subtitleBar
      )
      // Together with the column's 8dp spacedBy, this leaves a 24dp gap between the subtitle bar
      // and the button row: 8 before the spacer, 8 of its own and 8 after it.
      Spacer(modifier = Modifier.height(8.dp))
      Row(
          modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment =
              Alignment.Top
      ) {
        // Both button placeholders take weight 1f, so they split the row evenly after the 8dp gap.
        // For example, a 360dp screen minus 32dp of padding leaves 328dp, which gives each
        // placeholder 160dp.
        Surface(
            modifier = Modifier.weight(1f).height(40.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFF0E6F2),
            content = firstButtonBar
        )
        // Identical to the first button placeholder, so the two halves of the row render as a
        // matched pair.
        Surface(
            modifier = Modifier.weight(1f).height(40.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFF0E6F2),
            content = secondButtonBar
        )
      }
    }
  }
}

  /**
   * Without a size modifier this icon uses Icon's default size, unlike the explicitly sized icons
   * above.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = crushTextSecondaryLight)
}

  /**
   * Placeholder of ReportDialog's details field; the dialog still submits when this field is left
   * empty, passing an empty string as details.
   */
  internal val detailsPlaceholder: @Composable () -> Unit = {
      Text(text = "Additional details (optional)...", color = crushTextSecondaryLight,
          fontSize = 13.sp)
}
}
