package id.flutter.sdk.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import id.flutter.sdk.MassiveNotificationOptions
import id.flutter.sdk.MassiveOptions
import id.flutter.sdk.MassiveServiceType
import id.flutter.sdk.api.OkHttpMassiveApi
import id.flutter.sdk.core.SdkSettings
import id.flutter.sdk.model.TelemetryPingInputModel
import id.flutter.sdk.system.SdkDataStore
import id.flutter.sdk.utils.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * Periodic work of a started client: pings the backend, stores the traffic total it reports and
 * starts the service again when it is no longer running.
 */
class ServiceWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val TAG = "ServiceWorker"
        private const val WORK_NAME = "massive_service_worker"
        private const val KEY_TOKEN = "TOKEN"
        private const val KEY_SERVICE_TYPE = "SERVICE_TYPE"
        private const val KEY_TITLE = "TITLE"
        private const val KEY_TEXT = "TEXT"
        private const val KEY_ICON = "ICON"

        fun schedulePeriodicWork(context: Context, apiToken: String, options: MassiveOptions) {
            val data = Data.Builder()
                .putString(KEY_TOKEN, apiToken)
                .putString(KEY_SERVICE_TYPE, options.serviceType.name)
            options.notificationOptions?.let {
                data.putString(KEY_TITLE, it.notificationTitle)
                    .putString(KEY_TEXT, it.notificationText)
                    .putInt(KEY_ICON, it.iconDrawable)
            }
            val request = PeriodicWorkRequest.Builder(ServiceWorker::class.java, 15, TimeUnit.MINUTES)
                .setInputData(data.build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        fun cancelPeriodicWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }

    override fun doWork(): ListenableWorker.Result {
        val token = inputData.getString(KEY_TOKEN) ?: return ListenableWorker.Result.failure()
        SdkDataStore.init(applicationContext)

        val ping = OkHttpMassiveApi(SdkSettings.baseUrl, token)
            .sendPing(applicationContext.packageName, TelemetryPingInputModel(token))
        ping.onSuccess {
            runBlocking { SdkDataStore.setTraffic(it.traffic) }
        }

        val controller = RemoteServiceController(applicationContext)
        if (controller.isRunning().getOrNull() == false) {
            Logger.d(TAG, "Service is not running, starting it again")
            runBlocking { controller.start(token) }.onSuccess {
                controller.makeBoundServiceStarted(foregroundData())
            }
        }
        return if (ping.isSuccess) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }

    private fun foregroundData(): ForegroundServiceData? {
        if (inputData.getString(KEY_SERVICE_TYPE) != MassiveServiceType.Foreground.name) {
            return null
        }
        return ForegroundServiceData(
            MassiveNotificationOptions(
                inputData.getString(KEY_TITLE)!!,
                inputData.getString(KEY_TEXT)!!,
                inputData.getInt(KEY_ICON, 0)
            )
        )
    }
}
