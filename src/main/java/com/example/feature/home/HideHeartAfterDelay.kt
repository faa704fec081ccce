/*
 * Suspends for 800 milliseconds, then sets the given heart-animation flag to false.
 */
package com.example.feature.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideHeartAfterDelay(showHeartAnimation: MutableState<Boolean>) {
    delay(800L)
    showHeartAnimation.value = false
}
