/*
 * Handles the update notification's download action. It loads the pending update saved by the last
 * check, clears the notification and starts the download. It does nothing when no pending update
 * is saved or the intent carries any other action.
 */
package ir.lanbefen.manager.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.lanbefen.manager.data.SessionStore
import ir.lanbefen.manager.notify.NotificationHelper

class UpdateActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val session = SessionStore(context)
        val info = session.loadPendingUpdate() ?: return
        when (intent.action) {
            NotificationHelper.ACTION_UPDATE_DOWNLOAD -> {
                NotificationHelper.cancelUpdate(context)
                // A receiver's own context may not register the receiver that waits for the download.
                AppUpdater.download(context.applicationContext, info)
            }
        }
    }
}
