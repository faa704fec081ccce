/*
 * Holds no state: both buttons only invoke the caller's navigation lambdas, and the post button's
 * label comes from createPostLabel, which is given the button's row scope.
 */
package com.example.feature.create

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.feature.home.createPostLabel
import com.example.feature.onboarding.StepColumn

/** The Create tab: a choice between a post and a story. */
@Composable
fun CreatePlaceholderScreen(onNavigateToCreatePost: () -> Unit, onNavigateToCreateStory: () -> Unit) {
    StepColumn("Create", null) {
        Button(onNavigateToCreatePost) { createPostLabel(this) }
        Button(onNavigateToCreateStory) { Text("Create Story") }
    }
}
