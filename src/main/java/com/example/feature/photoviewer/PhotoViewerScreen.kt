/*
 * Shows a list of image URLs in a horizontal pager that starts at the given index, with a close
 * button and a page counter.
 */
package com.example.feature.photoviewer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.AsyncImage

/** The images, opened at index; swipe between them. */
@Composable
fun PhotoViewerScreen(images: List<String>, index: Int, title: String, onClose: () -> Unit) {
    // index sets only the initial page, and the page count is read from images.size through the
    // lambda.
    val pagerState = rememberPagerState(index) { images.size }
    Column {
        Row {
            TextButton(onClose) { Text("Close") }
            // currentPage is zero-based, so the counter adds one: the third of five images reads
            // "title 3 / 5".
            Text("$title ${pagerState.currentPage + 1} / ${images.size}")
        }
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            AsyncImage(images[page], "$title ${page + 1}", Modifier.fillMaxSize())
        }
    }
}
