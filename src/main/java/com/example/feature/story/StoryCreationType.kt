/*
 * Lists the three kinds of story a user can create.
 */
package com.example.feature.story

enum class StoryCreationType {
    PHOTO, VIDEO, TEXT
}
