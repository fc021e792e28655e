/*
 * Registers the background sync schedule again through SyncScheduler on every broadcast, without
 * reading the intent's action or extras.
 */
package ir.lanbefen.manager.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.lanbefen.manager.sync.SyncScheduler

/**
 * Reschedules background sync after device reboot.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        SyncScheduler.schedule(context)
    }
}
