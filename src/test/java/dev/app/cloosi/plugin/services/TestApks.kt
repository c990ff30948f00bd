package dev.app.cloosi.plugin.services

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * APKs that an installed app is made of, and their install into Robolectric's package manager.
 */
object TestApks {
    /** A small APK: the binary manifest that aapt made for this project and a stored entry. */
    fun build(dir: File, name: String): File {
        val apk = File(dir, name)
        val manifest = ZipFile("target/resources.ap_").use { zip ->
            zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readBytes()
        }
        val data = "stored data of $name".toByteArray()
        ZipOutputStream(apk.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("AndroidManifest.xml"))
            out.write(manifest)
            out.putNextEntry(ZipEntry("res/raw/data.bin").apply {
                method = ZipEntry.STORED
                size = data.size.toLong()
                crc = CRC32().apply { update(data) }.value
            })
            out.write(data)
        }
        return apk
    }

    fun install(app: Application, packageName: String, base: File, vararg splits: File) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = packageName
        info.applicationInfo!!.sourceDir = base.path
        info.applicationInfo!!.splitSourceDirs = splits.map { it.path }.toTypedArray()
        shadowOf(app.packageManager).installPackage(info)
    }
}
