package dev.app.cloosi.plugin.services

import android.content.Context
import com.example.app_modifier_plugin.models.InstalledApp
import java.io.File

/**
 * Copies an installed app's base and split APKs out of its install location into the cache dir.
 */
class ApkExtractor(private val context: Context) {

    data class ExtractedApks(val baseApk: File, val splitApks: List<File>)

    /**
     * Throws PackageManager.NameNotFoundException when the app is not installed. Copies made
     * before a failure are deleted.
     */
    fun extractApk(app: InstalledApp, onProgress: (Int) -> Unit): ExtractedApks {
        val info = context.packageManager.getApplicationInfo(app.packageName, 0)
        val sources = listOf(info.sourceDir) + (info.splitSourceDirs?.toList() ?: emptyList())
        val prefix = "extracted_${app.packageName.replace(".", "_")}_"
        val copies = mutableListOf<File>()
        onProgress(0)
        try {
            sources.forEachIndexed { index, path ->
                val source = File(path)
                val name = if (index == 0) "base.apk" else source.name
                copies.add(source.copyTo(File(context.cacheDir, prefix + name), overwrite = true))
                onProgress((index + 1) * 100 / sources.size)
            }
        } catch (e: Exception) {
            copies.forEach { it.delete() }
            throw e
        }
        return ExtractedApks(copies.first(), copies.drop(1))
    }
}
