/*
 * Holds a fixed API token and context so callers can schedule or cancel ServiceWorker periodic
 * work without passing them.
 */
package id.flutter.sdk.service

import android.content.Context
import id.flutter.sdk.MassiveOptions

class ServiceWorkerHelper(private val apiToken: String, private val context: Context) {
    fun cancelPeriodicWork(){
        ServiceWorker.cancelPeriodicWork(context)
    }
    /**
     * Only scheduling uses the stored token; cancelling needs just the context.
     */
    fun schedulePeriodicWork(options: MassiveOptions){
        ServiceWorker.schedulePeriodicWork(context, apiToken, options)
    }
}
