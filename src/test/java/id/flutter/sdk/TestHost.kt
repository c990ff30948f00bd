/*
 * Provides the Android side of the tests under Robolectric. startBackend launches
 * stubs/BackendStub.java as a child Java process, reads the base URL it prints and stores it in
 * SdkSettings.baseUrl. bindService and markServiceRunning set shadows so that binding
 * TransportBackendDiscovery returns the service's own binder and ActivityManager reports it as
 * running or not. await and waitUntil turn callbacks into blocking waits by idling the main
 * looper.
 */
package id.flutter.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import id.flutter.sdk.core.SdkSettings
import id.flutter.sdk.service.TransportBackendDiscovery
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part under Robolectric: the backend stand-in as a process, the service's binder
 * handed to bindService, and the main looper run while a callback is awaited.
 */
object TestHost {
    private var backend: Process? = null

    @Synchronized
    fun startBackend(): String {
        // Later calls reuse the stored URL instead of starting a second process, and @Synchronized
        // makes concurrent callers take turns.
        backend?.let { return SdkSettings.baseUrl }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/BackendStub.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        backend = process
        // readLine blocks until the child prints a line, and because stderr is merged in, whatever
        // it prints first becomes the base URL.
        SdkSettings.baseUrl = process.inputStream.bufferedReader().readLine()
        return SdkSettings.baseUrl
    }

    fun bindService(app: Application): ServiceController<TransportBackendDiscovery> {
        val controller = Robolectric.buildService(TransportBackendDiscovery::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TransportBackendDiscovery::class.java),
            controller.get().onBind(null)
        )
        return controller
    }

    fun markServiceRunning(app: Application, running: Boolean) {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app, TransportBackendDiscovery::class.java)
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(if (running) listOf(info) else emptyList())
    }

    fun <T> await(timeoutMs: Long = 15000, call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        // NONE is a private sentinel checked by identity, so a callback that delivers null still
        // ends the wait.
        waitUntil(timeoutMs) { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            // Posted main-thread callbacks run only when the looper is idled here, and the 10 ms
            // sleep lets other threads progress. If the condition stays false past the deadline
            // (15000 ms by default), check throws IllegalStateException("Timed out").
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private val NONE = Any()
}
