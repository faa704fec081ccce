/*
 * Creates the notification channels, installs a shared Coil image loader that uses the API
 * client's HTTP client, and hosts the Compose navigation graph. A destination carried by a
 * notification intent, at launch or on a later intent, is stored in a Compose state field.
 * CrushNavGraph receives that field and clears it through its onNotificationHandled callback, so
 * each destination is passed on until it is handled.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushNavGraph
import com.example.core.notification.CrushNotificationManager
import com.example.ui.theme.CrushTheme
import com.example.ui.theme.crushWarmBackground

class MainActivity : ComponentActivity() {
    
    /**
     * Because this is Compose state, assigning it recomposes CrushNavGraph with the new value.
     * Null means no destination is pending.
     */
    private var pendingNotificationDestination: String? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialisation des canaux de notifications
        CrushNotificationManager.initNotificationChannels(this)
        
        // Traitement de l'intent de notification pour la navigation initiale
        val initialDest = intent?.getStringExtra(CrushNotificationManager.EXTRA_DESTINATION)
        // Missing or blank extras, such as "", are ignored, so the field stays null.
        if (!initialDest.isNullOrBlank()) {
            pendingNotificationDestination = initialDest
        }

        // Initialisation de l'ImageLoader global partagé de Coil
        val imageLoader = ImageLoader.Builder(this)
            .okHttpClient(CrushApiClient.getOkHttpClient(this))
            .crossfade(true)
            .allowHardware(true)
            .allowRgb565(false) // Haute résolution
            .memoryCache {
                // The memory cache is capped at 25% of the memory available to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // The disk cache lives under cacheDir/image_cache and is capped at 5% of the
                // available space.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.05)
                    .build()
            }
            .respectCacheHeaders(false)
            .build()
        // This is installed before setContent, so composables that use Coil's default loader get
        // this configuration.
        Coil.setImageLoader(imageLoader)

        setContent {
            CrushTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = crushWarmBackground // Fond chaud par défaut
                ) {
                    CrushNavGraph(
                        pendingNotificationDestination = pendingNotificationDestination,
                        onNotificationHandled = { pendingNotificationDestination = null }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent() would keep returning the original launch intent.
        setIntent(intent)
        val newDest = intent.getStringExtra(CrushNotificationManager.EXTRA_DESTINATION)
        // Only a non-blank destination replaces the field. Otherwise any earlier unhandled
        // destination stays pending.
        if (!newDest.isNullOrBlank()) {
            pendingNotificationDestination = newDest
        }
    }
}
