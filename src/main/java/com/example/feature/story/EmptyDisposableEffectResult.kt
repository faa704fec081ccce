/*
 * Disposal result that does nothing, for effects without cleanup.
 */
package com.example.feature.story

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
