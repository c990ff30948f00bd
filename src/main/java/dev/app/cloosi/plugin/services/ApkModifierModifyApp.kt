package dev.app.cloosi.plugin.services

import android.util.Log
import com.example.app_modifier_plugin.models.InstalledApp
import dev.app.cloosi.plugin.services.ApkModifier.ProgressUpdate
import java.io.File

private const val TAG = "ApkModifier"

// Re-signs the app without touching manifest or DEX: extract, align, sign
suspend fun ApkModifier.modifyApp(
    app: InstalledApp,
    onProgress: (ProgressUpdate) -> Unit
): Result<List<File>> {
    // This list holds the base APK first, then the splits in extraction order. It is used to make
    // the outputs readable, to roll them back on failure and as the result.
    val signedFiles = mutableListOf<File>()
    var tempModifiedApk: File? = null
    var tempAlignedApk: File? = null
    // Nullable so the error path can tell whether extraction happened
    var extractedApks: ApkExtractor.ExtractedApks? = null

    try {
        val originalPackage = app.packageName
        // The dots are replaced so the file names become, for example,
        // working_com_example_app.apk. The same package always maps to the same names, so a later
        // run overwrites leftovers.
        val safePackageName = originalPackage.replace(".", "_")

        // Log before starting
        Log.d(TAG, "=== Starting APK Modification (Re-sign Only) ===")
        Log.d(TAG, "\uD83D\uDD12 MODIFY-ONLY MODE: Keeping original package name")
        Log.d(TAG, "   No manifest/DEX changes - only re-signing")
        Log.d(TAG, "   \u26A0\uFE0F Original app must be uninstalled first!")
        Log.d(TAG, "Package: $originalPackage")

        // STAGE 1: Extract APK (0-15%)
        onProgress(ProgressUpdate(
            ApkModifier.Stage.EXTRACTING,
            0,
            "Extracting APK..."
        ))

        // The extractor reports 0-100, which is scaled into 0-15 with integer division, so 50
        // becomes 7.
        extractedApks = extractor.extractApk(app) { progress ->
            onProgress(ProgressUpdate(
                ApkModifier.Stage.EXTRACTING,
                (progress * 15 / 100), // 0-15%
                "Extracting... $progress%"
            ))
        }
        Log.d(TAG, "\u2713 Extracted base APK: ${extractedApks.baseApk.absolutePath}")

        onProgress(ProgressUpdate(
            ApkModifier.Stage.EXTRACTING,
            15,
            "APK extracted"
        ))

        // SKIP STAGE 2 & 3: Manifest and DEX modification
        // We will not modify AndroidManifest or DEX files.
        // The package name and code remain original.
        
        onProgress(ProgressUpdate(
            ApkModifier.Stage.MODIFYING_MANIFEST,
            40,
            "Skipping modifications (modify-only mode)..."
        ))
        
        // Simply point to the original APK as the "modified" one
        // We copy it to a temp location to work with it safely, but technically it's now just the original
        tempModifiedApk = File(context.cacheDir, "working_${safePackageName}.apk")
        
        // Copy original to working temp file
        extractedApks.baseApk.copyTo(tempModifiedApk, overwrite = true)
        Log.d(TAG, "\u2713 Copied original APK to working location")

        // The bar jumps 15, 40, 65 with no work in between. The stage labels are only reported so
        // the UI sequence stays the same.
        onProgress(ProgressUpdate(
            ApkModifier.Stage.MODIFYING_DEX,
            65,
            "Skipping DEX (modify-only mode)"
        ))

        // STAGE 4: Align APK (65-70%)
        onProgress(ProgressUpdate(
            ApkModifier.Stage.REBUILDING,
            65,
            "Aligning APK..."
        ))

        tempAlignedApk = File(context.cacheDir, "aligned_${safePackageName}.apk")
        alignApk(tempModifiedApk, tempAlignedApk)
        Log.d(TAG, "\u2713 APK aligned")

        onProgress(ProgressUpdate(
            ApkModifier.Stage.REBUILDING,
            70,
            "APK aligned"
        ))

        // STAGE 5: Sign APK (70-95%)
        onProgress(ProgressUpdate(
            ApkModifier.Stage.SIGNING,
            70,
            "Signing APK..."
        ))

        // Sign main APK
        val signedBaseApk = signer.signApk(tempAlignedApk) { progress ->
            onProgress(ProgressUpdate(
                ApkModifier.Stage.SIGNING,
                (70 + (progress * 25 / 100)), // 70-95%
                "Signing... $progress%"
            ))
        }

        signedFiles.add(signedBaseApk)
        Log.d(TAG, "\u2713 Signed APK: ${signedBaseApk.absolutePath}")

        // Sign split APKs if any
        extractedApks.splitApks.forEachIndexed { index, splitApk ->
            // Align split APK
            val alignedSplit = File(context.cacheDir, "aligned_split_${index}_${splitApk.name}")
            // Splits are aligned straight from the extracted files, without a working copy. The
            // extracted splits must therefore survive until this loop ends.
            alignApk(splitApk, alignedSplit)

            // Sign split
            val signedSplit = signer.signApk(alignedSplit) { _ ->
                // Don't update progress for splits
            }

            // Returned after the base, so the caller installs the whole set.
            signedFiles.add(signedSplit)
            alignedSplit.delete() // Clean up intermediate

            Log.d(TAG, "\u2713 Signed split APK: ${signedSplit.name}")
        }

        onProgress(ProgressUpdate(
            ApkModifier.Stage.SIGNING,
            95,
            "APK signed"
        ))

        // STAGE 6: Cleanup (95-100%)
        onProgress(ProgressUpdate(
            ApkModifier.Stage.COMPLETE,
            100,
            "Ready to install!"
        ))

        // Cleanup temporary files
        extractedApks.baseApk.delete()
        // Inputs are deleted only after every file is signed. If signing fails partway, the catch
        // block still finds them.
        extractedApks.splitApks.forEach { it.delete() }
        tempModifiedApk.delete()
        tempAlignedApk.delete()

        // Make signed APKs readable
        signedFiles.forEach { it.setReadable(true, false) }

        Log.d(TAG, "=== Modification Complete ===")
        // Integer division truncates, so 1536000 bytes logs as 1500KB.
        Log.d(TAG, "Final: ${signedBaseApk.absolutePath} (${signedBaseApk.length() / 1024}KB)")

        return Result.success(signedFiles)

    } catch (e: Exception) {
        Log.e(TAG, "Error during modification", e)
        e.printStackTrace()
        
        // Null-safe cleanup
        extractedApks?.let { apks ->
            apks.baseApk.delete()
            apks.splitApks.forEach { it.delete() }
        }
        
        // Already-signed outputs are removed so a failure never leaves a partial set of signed
        // APKs behind.
        signedFiles.forEach { it.delete() }
        tempModifiedApk?.delete()
        tempAlignedApk?.delete()
        return Result.failure(e)
    }
}
