package ir.lanbefen.manager

import android.app.Application
import ir.lanbefen.manager.notify.NotificationHelper
import ir.lanbefen.manager.sync.SyncScheduler

/**
 * Application entry point. Sets up process-wide services that need an
 * Application context but should not be tied to any Activity lifecycle.
 */
class ManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any Activity or receiver is created, so channels exist before notifications
        // are posted.
        NotificationHelper.createChannels(this)
        // Schedule the background sync job.
        SyncScheduler.schedule(this)
    }
}
