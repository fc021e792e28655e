/*
 * Keeps background sync jobs in step with login state. When logged in, schedule registers a
 * 15-minute periodic SyncWorker job under one unique name and then fires an immediate one-off run
 * under another; when logged out, it cancels both. Both requests need a connected network, so
 * WorkManager holds them until one is available.
 */
package ir.lanbefen.manager.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import ir.lanbefen.manager.data.SessionStore
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val WORK_NAME = "manager-sync"
    private const val WORK_NOW = "manager-sync-now"

    fun schedule(context: Context) {
        // This is checked on every call, so calling schedule after logout is what removes any
        // queued sync work.
        if (!SessionStore(context).isLoggedIn) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NOW)
            return
        }
        // WorkManager minimum periodic interval is 15 min.
        val periodic = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // UPDATE keeps an existing periodic job and applies this request's settings to it, so
        // repeated calls do not stack extra jobs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic,
        )
        triggerNow(context)
    }

    fun triggerNow(context: Context) {
        if (!SessionStore(context).isLoggedIn) return
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // REPLACE cancels a pending or running immediate sync before queuing this one, so rapid
        // repeated triggers collapse into a single run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NOW,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
