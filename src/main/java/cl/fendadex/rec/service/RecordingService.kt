/*
 * A foreground microphone service driven by START, RESUME, PAUSE and STOP intents. Start and
 * resume check RECORD_AUDIO and enter the foreground. They then either launch a CaptureController
 * on its own "rec-audio" thread or clear its pause flag. Pause and stop only set flags on that
 * controller; its onStopped callback removes the notification and stops the service. Meanwhile a
 * coroutine collects the bus state and reposts the same notification, whose buttons send intents
 * back here.
 */
package cl.fendadex.rec.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cl.fendadex.rec.MainActivity
import cl.fendadex.rec.R
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.CaptureController
import cl.fendadex.rec.core.model.SessionPhase
import cl.fendadex.rec.ui.formatDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Servicio de primer plano de tipo micrófono. Ejecuta la captura en un hilo propio
 * y mantiene la notificación al día con el estado de la sesión.
 */
class RecordingService : Service() {
    /**
     * Cancelled in onDestroy, which ends the state collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Stays set after the thread ends; a dead thread makes the next start or resume build a new
     * controller.
     */
    private var thread: Thread? = null
    private var controller: CaptureController? = null
    /**
     * Elapsed-realtime time of the last posted update. It is only touched by the collector
     * coroutine.
     */
    private var lastNotification = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val bus = RecApp.graph(this).bus
        scope.launch {
            bus.state.collect { state ->
                if (state.phase == SessionPhase.IDLE) return@collect
                val now = SystemClock.elapsedRealtime()
                // Only RECORDING updates are throttled. Example: after a post at 5000 ms, an
                // update at 5600 is skipped and one at 6100 is posted. A PAUSED update always
                // posts at once.
                if (now - lastNotification < 1_000 && state.phase == SessionPhase.RECORDING) {
                    return@collect
                }
                lastNotification = now
                val manager = getSystemService(NotificationManager::class.java)
                manager.notify(
                    NOTIFICATION_ID,
                    notification(
                        state.phase,
                        state.recordedMs,
                        state.voiceActive,
                        state.writing,
                    ),
                )
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent.action) {
            ACTION_START, ACTION_RESUME -> {
                // Checked on every start or resume. Without the permission, the message goes onto
                // the bus and the service stops before calling startForeground.
                val hasMic = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (!hasMic) {
                    RecApp.graph(this).bus.update {
                        it.copy(message = "Falta el permiso del micrófono")
                    }
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Enters the foreground before capture starts, with a 0 ms placeholder that the
                // collector later replaces with real values.
                showForeground(SessionPhase.RECORDING, 0, false, false)
                val active = thread
                // A live thread means a session already exists, so resume only clears its pause
                // flag. A missing or finished thread starts a new capture.
                if (active == null || !active.isAlive) startCapture()
                else controller?.pauseRequested = false
            }
            ACTION_PAUSE -> {
                // If no controller exists yet, only the notification changes.
                showForeground(SessionPhase.PAUSED, 0, false, false)
                controller?.pauseRequested = true
            }
            ACTION_STOP -> {
                // Stays in the foreground until the capture loop finishes. Its onStopped removes
                // the notification and stops the service.
                showForeground(SessionPhase.RECORDING, 0, false, false)
                // Clears the pause flag together with requesting the stop.
                controller?.apply {
                    stopRequested = true
                    pauseRequested = false
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * A new controller replaces the old reference. Its onStopped lambda removes the notification
     * and stops the service.
     */
    private fun startCapture() {
        val graph = RecApp.graph(this)
        val capture = CaptureController(
            context = this,
            repository = graph.repository,
            settingsRepository = graph.settings,
            location = graph.location,
            bus = graph.bus,
            onStopped = {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            },
        )
        controller = capture
        thread = Thread(capture::run, "rec-audio").also { it.start() }
    }

    /**
     * On Q and later, the microphone foreground type is passed; older versions use the
     * two-argument form.
     */
    private fun showForeground(
        phase: SessionPhase,
        recordedMs: Long,
        voice: Boolean,
        writing: Boolean,
    ) {
        val built = notification(phase, recordedMs, voice, writing)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                built,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, built)
        }
    }

    private fun notification(
        phase: SessionPhase,
        recordedMs: Long,
        voice: Boolean,
        writing: Boolean,
    ): Notification {
        // Request codes 0, 1 and 2 keep the open, toggle and stop intents separate.
        // FLAG_UPDATE_CURRENT refreshes their extras each time the notification is rebuilt.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val paused = phase == SessionPhase.PAUSED
        val toggle = PendingIntent.getService(
            this,
            1,
            Intent(this, RecordingService::class.java)
                .setAction(if (paused) ACTION_RESUME else ACTION_PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            2,
            Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Paused wins over the other flags. Example: writing = true and voice = false gives
        // "Grabando · " followed by formatDuration(recordedMs). With writing false, the text says
        // the microphone is listening.
        val text = when {
            paused -> "En pausa · " + formatDuration(recordedMs)
            writing && voice -> "Grabando voz · " + formatDuration(recordedMs)
            writing -> "Grabando · " + formatDuration(recordedMs)
            else -> "Micrófono activo, en escucha"
        }
        // setOnlyAlertOnce keeps the frequent reposts silent, and FOREGROUND_SERVICE_IMMEDIATE
        // asks for the notification to be shown without delay.
        return NotificationCompat.Builder(this, RecApp.CHANNEL_CAPTURE)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle("Rec está usando el micrófono")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(open)
            .addAction(0, if (paused) "Reanudar" else "Pausar", toggle)
            .addAction(0, "Detener", stop)
            .build()
    }

    /**
     * Setting the stop flag lets the capture thread wind down on its own. Cancelling the scope
     * stops further notification posts.
     */
    override fun onDestroy() {
        controller?.stopRequested = true
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "cl.fendadex.rec.START"
        const val ACTION_PAUSE = "cl.fendadex.rec.PAUSE"
        const val ACTION_RESUME = "cl.fendadex.rec.RESUME"
        const val ACTION_STOP = "cl.fendadex.rec.STOP"
        /**
         * Shared by startForeground and the collector's updates, so both replace the same
         * notification.
         */
        const val NOTIFICATION_ID = 41
    }
}
