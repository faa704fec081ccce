package com.example.messages

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.TestApi
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushDestinations
import com.example.core.notification.CrushNotificationManager
import com.example.core.notification.NotificationSyncWorker
import com.example.json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun syncPostsANotificationThatOpensItsScreen() {
        CrushApiClient.saveToken(app, "t")
        TestApi.respond("notifications/list.php" to json(200, """{"success":true,"unread_count":1,"notifications":[
            {"id":7,"type":"message","title":"New message","body":"Bob: hi","actor":{"id":2,"name":"Bob","username":"bob"},"is_read":false},
            {"id":6,"type":"follow","title":"New follower","body":"Dan","actor":{"id":4},"is_read":true}]}"""))
        CrushNotificationManager.initNotificationChannels(app)
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<NotificationSyncWorker>().build())
        val shadow = shadowOf(app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        while (shadow.allNotifications.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val posted = shadow.allNotifications.single()
        assertEquals(CrushNotificationManager.CHANNEL_MESSAGES, posted.channelId)
        assertEquals(
            CrushDestinations.directThread(2, "Bob", "bob"),
            shadowOf(posted.contentIntent).savedIntent.getStringExtra(CrushNotificationManager.EXTRA_DESTINATION)
        )
    }
}
