package dev.app.cloosi.plugin.services

import android.content.Context
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class ApkModifier(val context: Context) {

    companion object {
        private const val ALIGNMENT = 4
        private const val LIBRARY_ALIGNMENT = 4096
    }

    enum class Stage {
        EXTRACTING,
        MODIFYING_MANIFEST,
        MODIFYING_DEX,
        REBUILDING,
        SIGNING,
        COMPLETE
    }

    data class ProgressUpdate(val stage: Stage, val percent: Int, val message: String)

    val extractor = ApkExtractor(context)
    val signer = ApkSigner(context)

    /**
     * Writes input to output with the data of every stored entry starting at a multiple of 4
     * bytes (shared libraries at a page boundary), padding the local header's extra field as
     * zipalign does.
     */
    fun alignApk(input: File, output: File) {
        ZipFile(input).use { zip ->
            val counter = CountingOutputStream(output.outputStream().buffered())
            ZipOutputStream(counter).use { out ->
                for (entry in zip.entries()) {
                    val copy = ZipEntry(entry.name)
                    copy.method = entry.method
                    if (entry.time != -1L) {
                        copy.time = entry.time
                    }
                    if (entry.method == ZipEntry.STORED) {
                        copy.size = entry.size
                        copy.compressedSize = entry.size
                        copy.crc = entry.crc
                        val alignment = if (entry.name.endsWith(".so")) LIBRARY_ALIGNMENT else ALIGNMENT
                        val headerEnd = counter.count + 30 + entry.name.toByteArray().size
                        copy.extra = ByteArray(((alignment - headerEnd % alignment) % alignment).toInt())
                    }
                    out.putNextEntry(copy)
                    zip.getInputStream(entry).use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    }

    private class CountingOutputStream(out: OutputStream) : FilterOutputStream(out) {
        var count = 0L

        override fun write(b: Int) {
            out.write(b)
            count++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            count += len
        }
    }
}
