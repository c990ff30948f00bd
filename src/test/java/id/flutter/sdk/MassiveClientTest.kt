package id.flutter.sdk

import android.app.Application
import android.app.Notification
import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import id.flutter.sdk.api.OkHttpMassiveApi
import id.flutter.sdk.core.SdkSettings
import id.flutter.sdk.exceptions.ContextExpiredException
import id.flutter.sdk.exceptions.MassiveNotInitialized
import id.flutter.sdk.exceptions.MassiveReinitException
import id.flutter.sdk.exceptions.MassiveStartCancelledException
import id.flutter.sdk.exceptions.MassiveStartException
import id.flutter.sdk.model.TelemetryPingInputModel
import id.flutter.sdk.service.IServiceController
import id.flutter.sdk.service.RemoteServiceController
import id.flutter.sdk.service.TransportBackendDiscovery
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MassiveClientTest {
    private lateinit var app: Application
    private lateinit var service: ServiceController<TransportBackendDiscovery>
    private val token = "token-${System.nanoTime()}"

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        TestHost.startBackend()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        service = TestHost.bindService(app)
        MassiveClient.mInstance = null
    }

    private fun init(apiToken: String = token): MassiveClient.State =
        TestHost.await { cb -> MassiveClient.init(apiToken, app) { cb(it) } }

    private fun start(options: MassiveOptions): ResultCompat<Unit> =
        TestHost.await { cb -> MassiveClient.start(options) { cb(it) } }

    // Binding is recorded as a start too; the client's own start carries COMMAND.
    private fun startCommand(): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.getStringExtra("COMMAND") == "START" }

    private fun work(): WorkInfo? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("massive_service_worker").get().firstOrNull()

    private fun workState(): WorkInfo.State? = work()?.state

    // Runs the scheduled work once, off the main thread, which the service binding needs.
    private fun runWorker() {
        val id = work()!!.id
        val run = thread { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id) }
        TestHost.waitUntil { !run.isAlive }
    }

    @Test
    fun initReportsStateAndGuardsTheInstance() {
        assertThrows(MassiveNotInitialized::class.java) { MassiveClient.state() }
        assertThrows(MassiveNotInitialized::class.java) { MassiveClient.start(MassiveOptions()) {} }
        assertThrows(MassiveNotInitialized::class.java) { MassiveClient.stop {} }
        assertThrows(MassiveNotInitialized::class.java) { MassiveClient.usage {} }

        assertEquals(MassiveClient.State.Stopped, init())
        assertEquals(MassiveClient.State.Stopped, MassiveClient.state())
        assertEquals(MassiveClient.State.Stopped, init())
        assertThrows(MassiveReinitException::class.java) { MassiveClient.init("other", app) }

        // A failed service check still reports the initial state.
        val failing = object : IServiceController by RemoteServiceController(app) {
            override fun isRunning() = Result.failure<Boolean>(ContextExpiredException())
        }
        val state: MassiveClient.State = TestHost.await { cb -> MassiveClient(token, app, cb, serviceController = failing) }
        assertEquals(MassiveClient.State.Stopped, state)
    }

    @Test
    fun startInBackgroundStartsTheServiceAndSchedulesWork() {
        init()
        val result = start(MassiveOptions())

        assertTrue(result.toString(), result.isSuccess)
        assertEquals(MassiveClient.State.Started, MassiveClient.state())
        assertEquals(TransportBackendDiscovery::class.java.name, startCommand().component!!.className)
        assertEquals(WorkInfo.State.ENQUEUED, workState())
    }

    @Test
    fun startWithATokenTheBackendRefusesFails() {
        init(" ")
        val result = start(MassiveOptions())

        assertTrue(result.exceptionOrNull() is MassiveStartException)
        assertEquals(MassiveClient.State.Stopped, MassiveClient.state())
        assertEquals(null, workState())
    }

    @Test
    fun startInForegroundShowsTheNotification() {
        init()
        val options = MassiveOptions(
            MassiveServiceType.Foreground,
            MassiveNotificationOptions("Massive", "Sharing bandwidth", android.R.drawable.ic_dialog_info)
        )
        assertTrue(start(options).isSuccess)

        // The host delivers the start intent to the running service.
        service.withIntent(startCommand()).startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Massive", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sharing bandwidth", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun stopStopsTheServiceAndCancelsWork() {
        init()
        assertTrue(start(MassiveOptions()).isSuccess)

        val result: ResultCompat<Unit> = TestHost.await { cb -> MassiveClient.stop { cb(it) } }

        assertTrue(result.isSuccess)
        assertEquals(MassiveClient.State.Stopped, MassiveClient.state())
        TestHost.waitUntil { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(TransportBackendDiscovery::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(WorkInfo.State.CANCELLED, workState())
    }

    @Test
    fun stopQueuedBehindAStartCancelsTheWorkThatStartSchedules() {
        val executor = Executors.newSingleThreadExecutor()
        val gate = CountDownLatch(1)
        executor.execute { gate.await() }
        MassiveClient.mInstance = MassiveClient(token, app, coContext = executor.asCoroutineDispatcher())

        MassiveClient.start(MassiveOptions()) {}
        val result: ResultCompat<Unit> = TestHost.await { cb -> MassiveClient.stop { cb(it) }; gate.countDown() }

        assertTrue(result.isSuccess)
        assertEquals(WorkInfo.State.CANCELLED, workState())
    }

    @Test
    fun aCancelledStartBindsAgainOnTheNextCall() {
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val controller = RemoteServiceController(app)
        // A backend that never answers keeps the start waiting for its reply.
        val silent = ServerSocket(0)
        val backendUrl = SdkSettings.baseUrl
        SdkSettings.baseUrl = "http://127.0.0.1:${silent.localPort}/"
        try {
            var first: Result<Unit>? = null
            thread { first = runBlocking { controller.start(token) } }
            TestHost.waitUntil { controller.mPendingStartResult != null }
            controller.cancelPending()
            TestHost.waitUntil { first != null }
            assertTrue(first!!.exceptionOrNull() is MassiveStartCancelledException)

            val state: Result<*> = TestHost.await { cb -> thread { cb(runBlocking { controller.getState() }) } }
            assertTrue(state.isSuccess)
            assertEquals(1, shadowOf(app).boundServiceConnections.size)
        } finally {
            SdkSettings.baseUrl = backendUrl
            silent.close()
        }
    }

    @Test
    fun usageReturnsTheTrafficTheBackendReported() {
        init()
        assertTrue(start(MassiveOptions()).isSuccess)
        TestHost.markServiceRunning(app, true)

        runWorker()

        val usage: Result<Any?> = TestHost.await { cb -> MassiveClient.usage { cb(it) } }

        // A second, identical ping adds its own body to the total the worker's ping reported.
        val ping = TelemetryPingInputModel(token)
        val next = OkHttpMassiveApi(TestHost.startBackend(), token).sendPing(app.packageName, ping).getOrThrow()
        val pingBytes = "{\"uid\":\"$token\"}".length
        assertEquals(next.traffic - pingBytes, usage.getOrThrow())
    }

    @Test
    fun workerStartsTheServiceAgainWhenItIsGone() {
        init()
        assertTrue(start(MassiveOptions()).isSuccess)
        startCommand()
        TestHost.markServiceRunning(app, false)

        runWorker()

        assertEquals(TransportBackendDiscovery::class.java.name, startCommand().component!!.className)
    }

    @Test
    fun initWhileTheServiceRunsReadsItsState() {
        init()
        assertTrue(start(MassiveOptions()).isSuccess)
        TestHost.markServiceRunning(app, true)

        // The app restarts while the service keeps running.
        MassiveClient.mInstance = null

        assertEquals(MassiveClient.State.Started, init())
    }
}
