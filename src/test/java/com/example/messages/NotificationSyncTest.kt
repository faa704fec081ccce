package com.example.messages

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.TestApi
import com.google.common.util.concurrent.Futures
import com.example.core.api.CrushApiClient
import com.example.core.navigation.CrushDestinations
import com.example.core.notification.CrushNotificationManager
import com.example.core.notification.NotificationSyncWorker
import com.example.json
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
        val direct = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Default,
            WorkManagerTaskExecutor(direct), object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters) = null
            }, { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() }
        )
        val worker = NotificationSyncWorker(app, params)
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(CrushNotificationManager.CHANNEL_MESSAGES, posted.channelId)
        assertEquals(
            CrushDestinations.directThread(2, "Bob", "bob"),
            shadowOf(posted.contentIntent).savedIntent.getStringExtra(CrushNotificationManager.EXTRA_DESTINATION)
        )
    }
}
