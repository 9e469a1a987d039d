/*
 * Handles only the boot-completed broadcast. It keeps the broadcast alive with goAsync and does
 * the work on a separate thread. That thread waits for the repository, then posts a notification
 * if it reports interrupted recordings. The notification only opens the main screen; nothing here
 * restarts capture.
 */
package cl.fendadex.rec.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import cl.fendadex.rec.MainActivity
import cl.fendadex.rec.R
import cl.fendadex.rec.RecApp

import kotlinx.coroutines.runBlocking

/** Tras el arranque solo avisa si una grabación quedó interrumpida; no reactiva la captura. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // The pending result must be finished exactly once. The finally block does this even when
        // graph creation or the repository throws.
        val pending = goAsync()
        Thread {
            try {
                val graph = RecApp.graph(context)
                // Espera a que el repositorio esté listo antes de consultar interrupciones.
                runBlocking { graph.repository.awaitReady() }
                if (graph.repository.interruptedOnLaunch > 0) notifyIfInterrupted(context)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun notifyIfInterrupted(context: Context) {
        // Request code 3 and notification id 42 differ from the service's codes 0–2 and id 41, so
        // this notice replaces neither.
        val open = PendingIntent.getActivity(
            context,
            3,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, RecApp.CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle("La grabación se detuvo al reiniciar")
            .setContentText("Ábrela si quieres iniciar otra sesión. El micrófono no se reactivó solo.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(42, notification)
    }
}
