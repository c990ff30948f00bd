/*
 * Keeps one process-wide client that starts and stops a background service through a service
 * controller and tracks the result as a three-valued State. The companion object's static calls go
 * to the single instance created by init. Each of them throws MassiveNotInitialized until init has
 * run. Service work is wrapped in lazy jobs and emitted into a shared flow. A collector started in
 * the constructor joins those jobs one at a time, so they run in the order they were queued.
 * Results and state callbacks are posted to the main dispatcher.
 */
package id.flutter.sdk

import android.content.Context

import id.flutter.sdk.exceptions.MassiveInternalError
import id.flutter.sdk.exceptions.MassiveNotInitialized
import id.flutter.sdk.exceptions.MassiveReinitException
import id.flutter.sdk.exceptions.MassiveStartingException
import id.flutter.sdk.service.ForegroundServiceData
import id.flutter.sdk.service.IServiceController
import id.flutter.sdk.service.RemoteServiceController
import id.flutter.sdk.service.ServiceWorkerHelper
import id.flutter.sdk.system.SdkDataStore
import id.flutter.sdk.utils.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor keeps mApiToken so that init can reject a later call made with a different
 * token; coContext and a SupervisorJob make up the scope that runs every queued job.
 */
class MassiveClient(
    private val mApiToken: String,
    context: Context,
    initResultCb: ((State) -> Unit)? = null,
    coContext: CoroutineContext = Dispatchers.IO,
    serviceController: IServiceController = RemoteServiceController(context)
) {

    companion object {
        private const val TAG = "ClientV2"
        private const val TASK_FLOW_CAPACITY = 10

        /**
         * These are internal and mutable, so code in the module can swap them; init passes
         * mThreadDispatcher as the client's coContext.
         */
        internal var mThreadDispatcher: CoroutineDispatcher = Dispatchers.IO
        internal var mMainDispatcher: CoroutineDispatcher = Dispatchers.Main

        /**
         * Volatile so that start, stop, usage and state, which read the instance without locking,
         * see the value that init published.
         */
        @Volatile
        internal var mInstance: MassiveClient? = null

        @JvmStatic
        fun init(apiToken: String, context: Context, stateCb: ((State) -> Unit)? = null) {
            // The lock makes sure that two concurrent first calls create only one client.
            synchronized(this) {
                mInstance.let {
                    if (it == null) {
                        mInstance = MassiveClient(
                            apiToken,
                            context.applicationContext,
                            stateCb,
                            mThreadDispatcher
                        )
                    } else {
                        // Calling again with the same token does not throw; it only reports the
                        // current state to stateCb.
                        if (apiToken != it.mApiToken) {
                            throw MassiveReinitException()
                        }

                        // The state is read now, while the lock is held, and delivered later on
                        // the main dispatcher, so the callback may see a value that has since
                        // changed.
                        val state = it.mState
                        stateCb?.let {
                            CoroutineScope(mMainDispatcher).launch {
                                stateCb(state)
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun start(options: MassiveOptions, result: (ResultCompat<Unit>) -> Unit) {
            mInstance.let {
                if (it == null) {
                    throw MassiveNotInitialized()
                }

                it.start(options, result)
            }
        }

        @JvmStatic
        fun stop(result: (ResultCompat<Unit>) -> Unit) {
            mInstance.let {
                if (it == null) {
                    throw MassiveNotInitialized()
                }

                it.stop(result)
            }
        }

        @JvmStatic
        @Throws(MassiveNotInitialized::class)
        fun usage(result: (Result<Any?>) -> Unit) {
            mInstance.let {
                if (it == null) {
                    throw MassiveNotInitialized()
                }

                // Reads only the first value of the traffic flow on the thread dispatcher; any
                // exception becomes MassiveInternalError, and the result is always delivered on
                // main.
                CoroutineScope(mThreadDispatcher).launch {
                    val res: Result<Any?> = try {
                        val data = SdkDataStore.getTraffic().first()
                        Result.success(data)
                    } catch (e: Exception) {
                        Logger.e(TAG, "Failed to fetch traffic: ${e.message}")
                        Result.failure(MassiveInternalError())
                    }
                    withContext(mMainDispatcher) {
                        result(res)
                    }
                }
            }
        }

        /**
         * Returns a snapshot: it can read Starting while a queued start job is still waiting or
         * running.
         */
        @JvmStatic
        fun state(): State {
            mInstance.let {
                if (it == null) {
                    throw MassiveNotInitialized()
                }

                return it.mState
            }
        }
    }


    /**
     * With a SupervisorJob, a failing queued job does not cancel the scope, so the collector keeps
     * draining the queue.
     */
    private val mClientScope: CoroutineScope = CoroutineScope(coContext + SupervisorJob())
    /**
     * The first argument is replay and the second is extra buffer, so up to twenty jobs can be
     * buffered while the collector is joining an earlier one.
     */
    private val mSharedFlow: MutableSharedFlow<Job> = MutableSharedFlow(TASK_FLOW_CAPACITY, TASK_FLOW_CAPACITY)
    private var mServiceController = serviceController
    private val mServiceWorker = ServiceWorkerHelper(mApiToken, context)

    /**
     * Written from jobs on the scope's threads and read by callers on any thread, so it is
     * volatile.
     */
    @Volatile
    internal var mState = State.Stopped

    enum class State {
        Starting,
        Started,
        Stopped
    }

    init {
        SdkDataStore.init(context)

        // queued tasks are lazy jobs; joining them one by one runs them in order
        mSharedFlow
            .onEach {
                // The collector handles one element at a time, so a slow start job delays any stop
                // queued behind it until it finishes.
                it.join()
            }
            .launchIn(mClientScope)

        // A failed isRunning counts as not running. In the false branch mState still holds its
        // initial Stopped.
        mServiceController.isRunning().getOrDefault(false).let { isRunning ->
            when (isRunning) {
                // The service already runs, so its real state is fetched in a queued job; for
                // example, core Initializing or Initialized maps to Starting, and NotInitialized
                // maps to Stopped.
                true -> {
                    mSharedFlow.tryEmit(
                        mClientScope.launch(start = CoroutineStart.LAZY) {
                            val serviceState = mServiceController.getState()
                            serviceState.onSuccess { state ->
                                Logger.d(TAG, "Received state from service $state")
                                mState = when (state) {
                                    id.flutter.sdk.core.State.Initialized,
                                    id.flutter.sdk.core.State.Initializing -> State.Starting

                                    id.flutter.sdk.core.State.NotInitialized -> State.Stopped
                                    id.flutter.sdk.core.State.Started -> State.Started
                                    id.flutter.sdk.core.State.Stopped -> State.Stopped
                                }

                                Logger.d(TAG, "Client state $mState")
                            }

                            serviceState.onFailure {
                                mState = State.Stopped
                            }

                            // Called only after mapping has set mState, so the callback sees the
                            // service-derived state or Stopped on failure.
                            initResultCb?.let {
                                withContext(mMainDispatcher) {
                                    it(mState)
                                }
                            }
                        }
                    )
                }

                // The callback is posted rather than called inline, so it never runs on the
                // constructor's thread.
                false -> {
                    initResultCb?.let {
                        CoroutineScope(mMainDispatcher).launch { initResultCb(mState) }
                    }
                }
            }
        }
    }

    /**
     * mState becomes Starting before the job is queued, so a second start arriving meanwhile fails
     * with MassiveStartingException instead of queueing another start.
     */
    private fun handleStart(options: MassiveOptions, result: (ResultCompat<Unit>) -> Unit) {
        mState = State.Starting
        mSharedFlow.tryEmit(
            mClientScope.launch(start = CoroutineStart.LAZY) {
                // onSuccess and onFailure return the original Result, so serviceResult is whatever
                // start returned: success leads to Started, failure leads to Stopped, and a thrown
                // exception leads to Stopped with Result.failure(e).
                val serviceResult: Result<Unit> = try {
                    mServiceController.start(mApiToken).onSuccess {
                        val serviceData = when (options.serviceType) {
                            MassiveServiceType.Foreground -> {
                                // A Foreground service needs notificationOptions; if they are
                                // null, the resulting exception is caught below and the state
                                // becomes Stopped, even though the controller's start already
                                // succeeded.
                                ForegroundServiceData(options.notificationOptions!!)
                            }

                            else -> null
                        }
                        mServiceController.makeBoundServiceStarted(serviceData)
                        mState = State.Started
                        // Periodic work is scheduled only once the service has started and mState
                        // is Started.
                        mServiceWorker.schedulePeriodicWork(options)
                    }.onFailure {
                        mState = State.Stopped
                    }
                } catch (e: Exception) {
                    Logger.d(TAG, "Failed to start massive", e)
                    mState = State.Stopped
                    Result.failure(e)
                }


                CoroutineScope(mMainDispatcher).launch {
                    result(ResultCompat(serviceResult))
                }
            }
        )
    }

    /**
     * cancelPending and the first cancelPeriodicWork run right away on the caller's thread, ahead
     * of any job still in the queue.
     */
    private fun handleStop(result: (ResultCompat<Unit>) -> Unit) {
        // first stop pending work
        mServiceController.cancelPending()
        // then cancel periodic work
        mServiceWorker.cancelPeriodicWork()
        mSharedFlow.tryEmit(
            mClientScope.launch(start = CoroutineStart.LAZY) {
                // again here, as a start queued before this stop schedules it anew
                mServiceWorker.cancelPeriodicWork()
                val res = mServiceController.stop()
                // On failure mState is left as it was (Starting or Started), and the caller gets
                // the failure.
                res.onSuccess {
                    mState = State.Stopped
                }
                CoroutineScope(mMainDispatcher).launch {
                    result(ResultCompat(res))
                }
            }
        )
    }


    /**
     * Started answers success at once, Starting answers MassiveStartingException, and only Stopped
     * queues real work.
     */
    internal fun start(options: MassiveOptions, result: (ResultCompat<Unit>) -> Unit) {
        when (mState) {
            State.Started -> {
                CoroutineScope(mMainDispatcher).launch {
                    result(ResultCompat.success(Unit))
                }
            }

            State.Starting -> {
                CoroutineScope(mMainDispatcher).launch {
                    result(ResultCompat.failure(MassiveStartingException()))
                }
            }

            State.Stopped -> {
                handleStart(options, result)
            }
        }
    }

    /**
     * Both Starting and Started lead to handleStop, so a stop can be queued behind a start that is
     * still pending; Stopped answers success without touching the service.
     */
    internal fun stop(result: (ResultCompat<Unit>) -> Unit) {
        when (mState) {
            State.Stopped -> {
                CoroutineScope(mMainDispatcher).launch {
                    result(ResultCompat.success(Unit))
                }
            }

            else -> {
                handleStop(result)
            }
        }
    }
}
