package dev.app.cloosi.plugin.services

import android.app.Application
import com.android.apksig.ApkVerifier
import com.example.app_modifier_plugin.models.InstalledApp
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkModifierTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val modifier = ApkModifier(app)
    private val installDir = File(app.filesDir, "installed").apply { mkdirs() }

    @Test
    fun modifyAppSignsTheBaseAndSplitApks() {
        TestApks.install(app, "com.example.target", TestApks.build(installDir, "base.apk"), TestApks.build(installDir, "split_config.en.apk"))
        val progress = mutableListOf<ApkModifier.ProgressUpdate>()

        val result = runBlocking { modifier.modifyApp(InstalledApp("com.example.target")) { progress.add(it) } }

        val signed = result.getOrThrow()
        assertEquals(2, signed.size)
        signed.forEach { assertTrue(ApkVerifier.Builder(it).build().verify().isVerified) }
        assertEquals(signed.toSet(), app.cacheDir.listFiles()!!.toSet())
        assertEquals(progress.map { it.percent }.sorted(), progress.map { it.percent })
        assertEquals(ApkModifier.Stage.COMPLETE to 100, progress.last().let { it.stage to it.percent })
    }

    @Test
    fun modifyAppFailsWithoutLeftoversForMissingAppsAndBrokenApks() {
        val notZip = File(installDir, "broken.apk").apply { writeText("not a zip") }
        TestApks.install(app, "com.example.broken", notZip)

        for (name in listOf("com.example.missing", "com.example.broken")) {
            val result = runBlocking { modifier.modifyApp(InstalledApp(name)) {} }
            assertTrue(name, result.isFailure)
            assertEquals(name, 0, app.cacheDir.listFiles()!!.size)
        }
    }

    @Test
    fun alignApkStartsStoredDataOnFourByteBoundaries() {
        val aligned = File(app.cacheDir, "aligned.apk")
        modifier.alignApk(TestApks.build(installDir, "a.apk"), aligned)

        // Walks the local headers: stored data must start at a multiple of 4.
        val entries = ZipFile(aligned).use { zip -> zip.entries().toList() }
        RandomAccessFile(aligned, "r").use { file ->
            var offset = 0L
            for (entry in entries) {
                file.seek(offset + 6)
                val flags = java.lang.Short.reverseBytes(file.readShort()).toInt()
                file.seek(offset + 26)
                val nameLength = java.lang.Short.reverseBytes(file.readShort()).toInt() and 0xffff
                val extraLength = java.lang.Short.reverseBytes(file.readShort()).toInt() and 0xffff
                val dataStart = offset + 30 + nameLength + extraLength
                if (entry.method == ZipEntry.STORED) {
                    assertEquals(entry.name, 0L, dataStart % 4)
                }
                offset = dataStart + entry.compressedSize + if (flags and 8 != 0) 16 else 0
            }
        }
    }
}
