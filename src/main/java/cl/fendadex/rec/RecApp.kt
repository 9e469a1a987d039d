/*
 * Application class that builds the AppGraph once in onCreate and registers two notification
 * channels: a silent, badge-free low-importance one for capture and a default-importance one for
 * events. Other code reaches the graph through the companion's graph(context), which casts the
 * application context to RecApp. That call only works once onCreate has run and when RecApp is the
 * declared application class.
 */
package cl.fendadex.rec

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import cl.fendadex.rec.data.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class RecApp : Application() {

    /**
     * Reading this before onCreate assigns it throws, because it is lateinit.
     */
    lateinit var graph: AppGraph
        private set

    /** Scope del proceso para trabajo que sobrevive a la UI. */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        createChannel()
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val capture = NotificationChannel(CHANNEL_CAPTURE, getString(R.string.channel_capture), NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = getString(R.string.channel_capture_desc)
                setSound(null, null)
                setShowBadge(false)
            }
        val events = NotificationChannel(CHANNEL_EVENTS, "Avisos", NotificationManager.IMPORTANCE_DEFAULT)
        manager.createNotificationChannel(capture)
        manager.createNotificationChannel(events)
    }

    companion object {
        const val CHANNEL_CAPTURE = "rec_capture"
        const val CHANNEL_EVENTS = "rec_events"

        /**
         * Any Context works here, since it is first resolved to the application context.
         */
        fun graph(context: Context): AppGraph = (context.applicationContext as RecApp).graph
    }
}
