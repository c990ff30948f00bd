package id.flutter.sdk.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.app.NotificationCompat
import id.flutter.sdk.api.OkHttpMassiveApi
import id.flutter.sdk.core.SdkSettings
import id.flutter.sdk.core.State
import id.flutter.sdk.model.TelemetryInputModel
import id.flutter.sdk.utils.Logger
import java.util.concurrent.Executors

/**
 * The SDK's service. Clients bind to it and send ServiceMessage requests through a Messenger; it
 * answers each on the request's replyTo with a ClientMessage, arg1 0 on success, else non-zero
 * with the error text under "RESULT".
 */
class TransportBackendDiscovery : Service() {

    enum class ServiceMessage(private val code: Int) {
        REGISTER_CLIENT(1),
        GET_STATE(2),
        START(3),
        STOP(4);

        fun code(): Int = code
    }

    enum class ClientMessage(private val code: Int) {
        REGISTER_RESULT(101),
        START_RESULT(102),
        STATE_RESULT(103);

        fun code(): Int = code
    }

    companion object {
        private const val TAG = "TBD"
        private const val CHANNEL_ID = "massive_service"
        private const val NOTIFICATION_ID = 1001
    }

    @Volatile
    private var mState = State.NotInitialized
    @Volatile
    private var mApiToken: String? = null
    private val mHandlerThread = HandlerThread("TransportBackendDiscovery")
    // Network calls run here, so the message thread keeps answering GET_STATE meanwhile.
    private val mExecutor = Executors.newSingleThreadExecutor()
    private lateinit var mMessenger: Messenger

    override fun onCreate() {
        super.onCreate()
        mHandlerThread.start()
        mMessenger = Messenger(IncomingHandler(mHandlerThread.looper))
    }

    override fun onBind(intent: Intent?): IBinder = mMessenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra("COMMAND") == "START") {
            val data = intent.getSerializableExtra("FG_DATA") as? ForegroundServiceData
            if (data != null) {
                startForeground(NOTIFICATION_ID, buildNotification(data))
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        mExecutor.shutdown()
        mHandlerThread.quitSafely()
        super.onDestroy()
    }

    private inner class IncomingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val replyTo = msg.replyTo
            when (msg.what) {
                ServiceMessage.REGISTER_CLIENT.code() -> reply(replyTo, ClientMessage.REGISTER_RESULT, null)
                ServiceMessage.GET_STATE.code() -> reply(replyTo, ClientMessage.STATE_RESULT, null, mState.name)
                ServiceMessage.START.code() -> start(replyTo, msg.data.getString("TOKEN"))
                ServiceMessage.STOP.code() -> stop()
                else -> super.handleMessage(msg)
            }
        }
    }

    private fun reply(to: Messenger?, what: ClientMessage, error: String?, result: String? = null) {
        val msg = Message.obtain(null, what.code())
        msg.arg1 = if (error == null) 0 else 1
        msg.data.putString("RESULT", error ?: result)
        try {
            to?.send(msg)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to reply $what: ${e.message}")
        }
    }

    private fun start(replyTo: Messenger?, token: String?) {
        if (token == null) {
            reply(replyTo, ClientMessage.START_RESULT, "No token")
            return
        }
        mState = State.Initializing
        mExecutor.execute {
            OkHttpMassiveApi(SdkSettings.baseUrl, token)
                .fetchConfig(token, mapOf("source" to packageName))
                .onSuccess {
                    Logger.d(TAG, "Config received for ${it.uid}")
                    mApiToken = token
                    mState = State.Started
                    reply(replyTo, ClientMessage.START_RESULT, null)
                }
                .onFailure {
                    mState = State.NotInitialized
                    reply(replyTo, ClientMessage.START_RESULT, it.message ?: "Failed to fetch config")
                }
        }
    }

    private fun stop() {
        mState = State.Stopped
        mApiToken?.let { token ->
            mExecutor.execute {
                OkHttpMassiveApi(SdkSettings.baseUrl, token)
                    .sendTelemetry(packageName, TelemetryInputModel(token, State.Stopped.name))
            }
        }
        stopSelf()
    }

    private fun buildNotification(data: ForegroundServiceData): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Massive", NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(data.notificationTitle)
            .setContentText(data.notificationText)
            .setSmallIcon(data.iconDrawable)
            .setOngoing(true)
            .build()
    }
}
