package cl.fendadex.rec.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import cl.fendadex.rec.data.UserSettings
import java.util.concurrent.TimeUnit

/**
 * Encolado de sincronización. La sync automática corre restringida. El
 * disparador manual salta restricciones pero no la red.
 */
object SyncScheduler {

    /** Con la sync automática apagada solo se encola el disparo manual. */
    fun enqueue(context: Context, settings: UserSettings, manual: Boolean) {
        // Manual runs bypass syncEnabled.
        if (!manual && !settings.syncEnabled) return
        // Manual needs any connection and never charging; automatic waits for unmetered network
        // unless mobile data is allowed.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (manual || settings.syncAllowMobile) NetworkType.CONNECTED else NetworkType.UNMETERED
            )
            .setRequiresCharging(!manual && settings.syncOnlyWhileCharging)
            .build()
        // Retries start at 30 s and double each time.
        val work = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf(SyncWorker.MANUAL to manual))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Separate names keep a manual run from being swallowed by a queued automatic one under
        // KEEP.
        WorkManager.getInstance(context).enqueueUniqueWork(
            if (manual) "rec-sync-manual" else "rec-sync",
            // El manual no nace dos veces: si ya hay uno en cola, el
            // segundo toque es ruido, no una segunda subida.
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
