package example

import android.app.Notification
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.apksig.ApkVerifier
import com.example.app_modifier_plugin.models.InstalledApp
import dev.app.cloosi.plugin.services.ApkModifier
import dev.app.cloosi.plugin.services.TestApks
import dev.app.cloosi.plugin.services.modifyApp
import id.flutter.sdk.MassiveClient
import id.flutter.sdk.MassiveNotificationOptions
import id.flutter.sdk.MassiveOptions
import id.flutter.sdk.MassiveServiceType
import id.flutter.sdk.ResultCompat
import id.flutter.sdk.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays an app on Robolectric: it uses MassiveClient as an app would, then re-signs an installed
 * app with modifyApp, and prints each result. Robolectric does not run bound services or periodic
 * work by itself, so TestHost and the work test driver do the host's part.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        println("Backend stand-in: ${TestHost.startBackend()}")
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val service = TestHost.bindService(app)

        println("init: " + TestHost.await<MassiveClient.State> { cb -> MassiveClient.init("example-token", app) { cb(it) } })
        println("start (background): " + start(MassiveOptions()) + ", state " + MassiveClient.state())
        println("stop: " + TestHost.await<ResultCompat<Unit>> { cb -> MassiveClient.stop { cb(it) } })

        val notification = MassiveNotificationOptions("Massive", "Running in the foreground", android.R.drawable.ic_dialog_info)
        println("start (foreground): " + start(MassiveOptions(MassiveServiceType.Foreground, notification)))
        generateSequence { shadowOf(app).nextStartedService }.filter { it.hasExtra("COMMAND") }.forEach {
            service.withIntent(it).startCommand(0, 1)
        }
        val shown = shadowOf(service.get()).lastForegroundNotification.extras
        println("notification: ${shown.getString(Notification.EXTRA_TITLE)} / ${shown.getString(Notification.EXTRA_TEXT)}")

        TestHost.markServiceRunning(app, true)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("massive_service_worker").get().first()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        println("usage after a worker run: " + TestHost.await<Result<Any?>> { cb -> MassiveClient.usage { cb(it) } })
        println("stop: " + TestHost.await<ResultCompat<Unit>> { cb -> MassiveClient.stop { cb(it) } } + ", state " + MassiveClient.state())

        val dir = app.filesDir
        TestApks.install(app, "com.example.target", TestApks.build(dir, "base.apk"), TestApks.build(dir, "split_config.en.apk"))
        val signed = runBlocking {
            ApkModifier(app).modifyApp(InstalledApp("com.example.target")) {
                println("modifyApp: ${it.stage} ${it.percent}% ${it.message}")
            }
        }.getOrThrow()
        signed.forEach { println("signed: $it, verified: ${ApkVerifier.Builder(it).build().verify().isVerified}") }
    }

    private fun start(options: MassiveOptions): ResultCompat<Unit> =
        TestHost.await { cb -> MassiveClient.start(options) { cb(it) } }
}
