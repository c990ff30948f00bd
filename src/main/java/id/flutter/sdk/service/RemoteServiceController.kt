/*
 * Drives a separate Android service, TransportBackendDiscovery, over Messenger IPC: it binds,
 * waits for the service to acknowledge registration, then sends GET_STATE or START and blocks,
 * with a timeout, until the reply arrives. Replies come in on a background HandlerThread, and
 * MessageHandler routes each one into one of three CompletableDeferred fields. The waiting method
 * creates that field before sending and clears it in finally. mService holds the service's
 * Messenger: the ServiceConnection sets it, and send failures, timeouts, cancellations and
 * disconnects clear it, so the next getState or start binds again before sending.
 */
package id.flutter.sdk.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import androidx.core.content.ContextCompat
import id.flutter.sdk.core.State
import id.flutter.sdk.exceptions.ContextExpiredException
import id.flutter.sdk.exceptions.MassiveServiceConnectionException
import id.flutter.sdk.exceptions.MassiveStartCancelledException
import id.flutter.sdk.exceptions.MassiveStartException
import id.flutter.sdk.exceptions.MassiveUnknownStateException
import id.flutter.sdk.utils.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The context is held weakly, so once it is collected every public method except cancelPending
 * returns ContextExpiredException instead of touching the service.
 */
class RemoteServiceController(context: Context) : IServiceController {

    companion object {
        private const val TAG = "SC"
        /**
         * Bounds only the wait for the registration acknowledgement in ensureServiceBinding.
         */
        private const val RESULT_DEFAULT_TIMEOUT_MS: Long = 2000
        /**
         * Used for both the START reply and the GET_STATE reply.
         */
        private const val RESULT_START_TIMEOUT_MS: Long = 30000
    }

    /**
     * Set as replyTo on every outgoing message, so the service's answers reach MessageHandler on
     * mHandlerThread.
     */
    private val mIncomingMessenger: Messenger
    /**
     * Replies are processed on this looper rather than the caller's thread, so they can complete a
     * deferred while the caller is blocked in runBlocking.
     */
    private val mHandlerThread = HandlerThread("ServiceController", Process.THREAD_PRIORITY_BACKGROUND)
    private val mContext: WeakReference<Context> = WeakReference(context)
    /**
     * Non-null means registration was set up, and ensureServiceBinding then skips binding
     * entirely.
     */
    private var mService: Messenger? = null

    /**
     * Each deferred is non-null only while a request of its kind is in flight. A reply that
     * arrives when the field is null is dropped by the safe calls in MessageHandler.
     */
    var mPendingConnectResult: CompletableDeferred<Unit>? = null
    var mPendingStateResult: CompletableDeferred<String?>? = null
    var mPendingStartResult: CompletableDeferred<Result<Unit>>? = null

    init {
        mHandlerThread.start()
        // The handler references the controller weakly; once the controller is collected, incoming
        // messages are ignored.
        val handler = MessageHandler(WeakReference(this), mHandlerThread.looper)
        mIncomingMessenger = Messenger(handler)
    }

    /**
     * In every reply, arg1 == 0 means success, and any other value means failure, with detail in
     * the "RESULT" string of the data bundle.
     */
    class MessageHandler(private val controller: WeakReference<RemoteServiceController>, looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            controller.get()?.apply {
                when (msg.what) {
                    TransportBackendDiscovery.ClientMessage.REGISTER_RESULT.code() -> {
                        if (msg.arg1 == 0) {
                            Logger.d(TAG, "Client successfully registered")
                            mPendingConnectResult?.complete(Unit)
                        } else {
                            Logger.d(TAG, "Client registration failed")
                            // Cancelling makes the pending await throw CancellationException,
                            // which ensureServiceBinding turns into a false return.
                            mPendingConnectResult?.cancel()
                        }
                    }
                    TransportBackendDiscovery.ClientMessage.START_RESULT.code() -> {
                        Logger.d(TAG, "Received message from service: ${msg.arg1}")
                        if (msg.arg1 == 0) {
                            mPendingStartResult?.complete(Result.success(Unit))
                        } else {
                            Logger.e(TAG, "Failed to start Massive: ${msg.data.getString("RESULT", "")}")

                            // A failure completes the deferred with a failed Result rather than
                            // cancelling it, so awaitStart returns MassiveStartException without
                            // going through its catch blocks.
                            mPendingStartResult?.complete(Result.failure(MassiveStartException()))
                        }
                    }
                    TransportBackendDiscovery.ClientMessage.STATE_RESULT.code() -> {
                        Logger.d(TAG, "Received message from service: ${msg.arg1}")
                        if (msg.arg1 == 0) {
                            // The string is a state name that awaitState matches against the State
                            // enum; a missing "RESULT" yields null.
                            mPendingStateResult?.complete(msg.data.getString("RESULT"))
                        } else {
                            Logger.e(TAG, "Failed to get Massive state: ${msg.data.getString("RESULT", "")}")
                            // Completing with null makes awaitState return
                            // MassiveUnknownStateException.
                            mPendingStateResult?.complete(null)
                        }
                    }
                    else -> {
                        super.handleMessage(msg)
                    }
                }
            }
        }
    }

    /**
     * Any call blocked on one of these deferreds then throws CancellationException, and its catch
     * clears mService and unbinds.
     */
    override fun cancelPending() {
        mPendingConnectResult?.cancel()
        mPendingStateResult?.cancel()
        mPendingStartResult?.cancel()
    }

    /**
     * Getting the context, ensuring the binding and awaiting the reply must happen in this order,
     * because awaitState sends through the mService that the binding step fills in.
     */
    override suspend fun getState(): Result<State> {
        val context = mContext.get() ?: return Result.failure(ContextExpiredException())
        if (ensureServiceBinding(context)) {
            return awaitState(context)
        } else {
            return Result.failure(MassiveServiceConnectionException())
        }
    }

    override suspend fun start(apiToken: String): Result<Unit> {
        val context = mContext.get() ?: return Result.failure(ContextExpiredException())
        if (ensureServiceBinding(context)) {
            return awaitStart(apiToken, context)
        } else {
            return Result.failure(MassiveServiceConnectionException())
        }
    }

    /**
     * Returns false only when building or sending throws. A null messenger skips the send yet
     * still returns true.
     */
    private fun sendMessage(messenger: Messenger?, message: TransportBackendDiscovery.ServiceMessage, data: Bundle? = null): Boolean {
        try {
            val msg = Message.obtain(null, message.code())
            if (data != null) {
                msg.data = data
            }
            // msg.data creates an empty Bundle when none was set, so the sender tag can be added
            // even when data is null.
            msg.data.putString("SENDER_ID", "msv.controller")
            msg.replyTo = mIncomingMessenger
            messenger?.send(msg)
            return true
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to send message")
            return false
        }
    }

    /**
     * These wrappers turn platform exceptions into a failed Result, so callers log them instead of
     * throwing.
     */
    private fun startServiceWithResult(context: Context, intent: Intent): Result<Unit> {
        return try {
            context.startService(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun startForegroundServiceWithResult(context: Context, intent: Intent): Result<Unit> {
        return try {
            // From Android O the service is started as a foreground service, and it must then
            // promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun stopServiceWithResult(context: Context, intent: Intent): Result<Unit> {
        return try {
            context.stopService(intent)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns true when a registered Messenger is available. It returns false on bind failure,
     * rejected registration, timeout or disconnect, and unbinds in each of those cases.
     */
    private suspend fun ensureServiceBinding(appContext: Context): Boolean {
        if (mService != null) {
            Logger.d(TAG, "Service binding already exists")
            return true
        }

        // Created before bindService so the REGISTER_RESULT reply, sent from onServiceConnected,
        // finds a deferred to complete.
        mPendingConnectResult = CompletableDeferred()

        Logger.d(TAG, "Ensure service binding")

        val bound = try {
            appContext.bindService(
                Intent(appContext, TransportBackendDiscovery::class.java),
                mServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to bind to the service: ${e.message}")
            false
        }

        if (!bound) {
            mPendingConnectResult = null
            // Android expects unbindService even when bindService returned false, which releases
            // the connection record.
            appContext.unbindService(mServiceConnection)
            return false
        } else {
            try {
                // Wait until the service confirms the client registration
                runBlocking {
                    // Waits 2000 ms. On expiry, withTimeout throws TimeoutCancellationException, a
                    // subclass of CancellationException, so it lands in the first catch below.
                    withTimeout(RESULT_DEFAULT_TIMEOUT_MS) {
                        mPendingConnectResult?.await()
                    }
                }
                // Registration can succeed yet mService still be null if onServiceDisconnected ran
                // in between.
                mService ?: run {
                    Logger.d(TAG, "Failed to make service binding")
                    appContext.unbindService(mServiceConnection)
                    return false
                }
            } catch (e: CancellationException) {
                Logger.d(TAG, "Service binding canceled")
                mService = null
                appContext.unbindService(mServiceConnection)
                return false
            } catch (e: Exception) {
                Logger.d(TAG, "Unknown error while awaiting connection: ${e.message}")
                mService = null
                appContext.unbindService(mServiceConnection)
                return false
            } finally {
                // Cleared on every path, so a late REGISTER_RESULT has nothing to complete.
                mPendingConnectResult = null
            }
        }

        return true
    }

    private suspend fun awaitState(appContext: Context): Result<State> {
        // Set before the send, because the reply can arrive on the handler thread before
        // runBlocking starts waiting.
        mPendingStateResult = CompletableDeferred()
        try {
            val send = sendMessage(mService, TransportBackendDiscovery.ServiceMessage.GET_STATE, null)
            if (!send) {
                mPendingStateResult = null
                mService = null
                appContext.unbindService(mServiceConnection)
                return Result.failure(MassiveServiceConnectionException())
            } else {
                // This wait also uses the 30000 ms start timeout rather than the 2000 ms default.
                val stateStr = runBlocking(EmptyCoroutineContext) {
                    withTimeout(RESULT_START_TIMEOUT_MS) {
                        mPendingStateResult?.await()
                    }
                }
                // The match is exact on enum names, so a reply string that differs from every
                // State name, even only in letter case, gives MassiveUnknownStateException.
                val state: State? = stateStr?.let { str -> State.values().firstOrNull { it.name == str } }
                return if (state != null) Result.success(state) else Result.failure(MassiveUnknownStateException())
            }
        } catch (e: CancellationException) {
            Logger.d(TAG, "Massive state canceled")
            mService = null
            appContext.unbindService(mServiceConnection)
            return Result.failure(MassiveUnknownStateException())
        } catch (e: Exception) {
            Logger.d(TAG, "Unknown error while awaiting state: ${e.message}")
            mService = null
            appContext.unbindService(mServiceConnection)
            return Result.failure(MassiveUnknownStateException())
        } finally {
            mPendingStateResult = null
        }
    }

    /**
     * Sends the token under "TOKEN" and returns the Result the handler placed in
     * mPendingStartResult: success, or MassiveStartException when the service reports failure.
     */
    private suspend fun awaitStart(apiToken: String, appContext: Context): Result<Unit> {
        mPendingStartResult = CompletableDeferred()
        try {
            val bundle = Bundle()
            bundle.putString("TOKEN", apiToken)
            val send = sendMessage(mService, TransportBackendDiscovery.ServiceMessage.START, bundle)
            if (!send) {
                mPendingStartResult = null
                mService = null
                appContext.unbindService(mServiceConnection)
                return Result.failure(MassiveServiceConnectionException())
            } else {
                return runBlocking(EmptyCoroutineContext) {
                    withTimeout(RESULT_START_TIMEOUT_MS) {
                        mPendingStartResult?.await()
                    }
                }!!
            }
        } catch (e: CancellationException) {
            // Timeout, cancelPending and a service disconnect all end here, giving
            // MassiveStartCancelledException rather than MassiveStartException.
            Logger.d(TAG, "Massive start canceled")
            mService = null
            appContext.unbindService(mServiceConnection)
            return Result.failure(MassiveStartCancelledException())
        } catch (e: Exception) {
            Logger.d(TAG, "Unknown error while awaiting Massive start: ${e.message}")
            mService = null
            appContext.unbindService(mServiceConnection)
            return Result.failure(MassiveStartException())
        } finally {
            mPendingStartResult = null
        }
    }

    /**
     * Reports true when any entry in the ActivityManager's running-service list has
     * TransportBackendDiscovery's class name; it does not check binding or registration.
     */
    override fun isRunning(): Result<Boolean> {
        val context = mContext.get() ?: return Result.failure(ContextExpiredException())
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return Result.success(
            activityManager.getRunningServices(Int.MAX_VALUE)
                .filter { it.service.className == TransportBackendDiscovery::class.java.name }.size > 0
        )
    }

    /**
     * Starting the service with COMMAND "START" makes its life independent of the binding. With
     * data, it is started as a foreground service carrying "FG_DATA"; without data, it is started
     * as a plain service.
     */
    override fun makeBoundServiceStarted(data: ForegroundServiceData?): Result<Unit> {
        val context = mContext.get() ?: return Result.failure(ContextExpiredException())
        if (data != null) {
            val intent = Intent(context, TransportBackendDiscovery::class.java)
            intent.putExtra("COMMAND", "START")
            intent.putExtra("FG_DATA", data)
            val r = startForegroundServiceWithResult(context, intent)
            r.exceptionOrNull()?.let {
                Logger.w(TAG, "Failed to make service foreground: ${it.message}")
            }
            return r
        } else {
            val intent = Intent(context, TransportBackendDiscovery::class.java)
            intent.putExtra("COMMAND", "START")
            val r = startServiceWithResult(context, intent)
            r.exceptionOrNull()?.let {
                Logger.w(TAG, "Failed to make service started: ${it.message}")
            }
            return r
        }
    }

    override fun stop(): Result<Unit> {
        // Runs before the context check, so waiters are released even when the context has
        // expired.
        cancelPending()
        val context = mContext.get() ?: return Result.failure(ContextExpiredException())
        // STOP is sent before stopService, while the Messenger may still be connected. Its result
        // is ignored.
        sendMessage(mService, TransportBackendDiscovery.ServiceMessage.STOP, null)
        val r = stopServiceWithResult(context, Intent(context, TransportBackendDiscovery::class.java))
        r.exceptionOrNull()?.let {
            Logger.d(TAG, "Failed to stop the service: $it")
        }
        try {
            // unbindService throws when nothing is bound, for example after a failed binding
            // already unbound. That exception is only logged here.
            context.unbindService(mServiceConnection)
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to unbind service: ${e.message}")
        }
        mService = null
        // Succeeds even if stopService failed, because that error is only logged.
        return Result.success(Unit)
    }

    /**
     * Connection callbacks shared by every bindService and unbindService call in this class, so a
     * single binding is tracked through mService.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            Logger.d(TAG, "Service connected")
            val service = Messenger(binder)
            // mService is set before REGISTER_CLIENT is sent, since the reply can arrive before
            // this method returns. A failed send clears it and leaves ensureServiceBinding to
            // time out.
            mService = service
            if (!sendMessage(service, TransportBackendDiscovery.ServiceMessage.REGISTER_CLIENT, null)) {
                Logger.d(TAG, "Failed to send message to server. Probably it is dead.")
                mService = null
                return
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Logger.d(TAG, "Service disconnected")
            mService = null
            // Only a pending start is cancelled here. A registration or state wait runs on until
            // its timeout and then unbinds in its own catch.
            mPendingStartResult?.cancel()
        }
    }
}
