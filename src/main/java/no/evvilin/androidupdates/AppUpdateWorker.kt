/*
 * Runs AppUpdater.checkAndStage off the main thread as a WorkManager job and maps its Boolean to
 * success, retry or failure.
 */
package no.evvilin.androidupdates

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val updater = AppUpdater.get(applicationContext)
        val forceCheck = inputData.getBoolean("force", false)
        when {
            updater.checkAndStage(forceCheck) -> Result.success()
            // runAttemptCount starts at 0, so a check that keeps failing is retried three times
            // and reports failure on the fourth run.
            runAttemptCount < 3 -> Result.retry()
            else -> Result.failure()
        }
    }
}
