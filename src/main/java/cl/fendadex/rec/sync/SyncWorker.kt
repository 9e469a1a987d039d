package cl.fendadex.rec.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.data.SyncDirective

/**
 * Una pasada de subida: sube todo lo pendiente y retorna. Si el repositorio
 * pide reintento, se delega en la espera creciente de WorkManager.
 */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Missing flag means an automatic run.
        val manual = inputData.getBoolean(MANUAL, false)
        val repo = RecApp.graph(applicationContext).repository
        var directive = repo.uploadPending(manual)
        // Si la primera pasada terminó, se hace una pasada más.
        if (directive == SyncDirective.DONE) directive = repo.uploadPending(manual)
        // Only RETRY reschedules, through the backoff set at enqueue; any other directive ends the
        // work as success.
        return if (directive == SyncDirective.RETRY) Result.retry() else Result.success()
    }

    companion object {
        const val MANUAL = "manual"
    }
}
