package dev.app.cloosi.plugin.services

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Signs APKs with the plug-in's own key. The key and its self-signed certificate are made at
 * first use and kept in the app's files dir, so every re-signed app carries the same signer.
 */
class ApkSigner(private val context: Context) {

    companion object {
        private const val KEY_STORE_FILE = "apk_signer.p12"
        private const val KEY_ALIAS = "apk_signer"
        private const val VALIDITY_MS = 30L * 365 * 24 * 60 * 60 * 1000
        private val KEY_STORE_PASSWORD = KEY_ALIAS.toCharArray()
    }

    /**
     * Writes the signed APK next to the input as <name>_signed.apk and returns it.
     */
    fun signApk(input: File, onProgress: (Int) -> Unit): File {
        onProgress(0)
        val keyStore = loadOrCreateKeyStore()
        val key = keyStore.getKey(KEY_ALIAS, KEY_STORE_PASSWORD) as PrivateKey
        val certificate = keyStore.getCertificate(KEY_ALIAS) as X509Certificate
        onProgress(30)

        val output = File(input.parentFile, "${input.nameWithoutExtension}_signed.apk")
        val signerConfig = com.android.apksig.ApkSigner.SignerConfig
            .Builder("CERT", key, listOf(certificate))
            .build()
        try {
            com.android.apksig.ApkSigner.Builder(listOf(signerConfig))
                .setInputApk(input)
                .setOutputApk(output)
                .build()
                .sign()
        } catch (e: Exception) {
            output.delete()
            throw e
        }
        onProgress(100)
        return output
    }

    @Synchronized
    private fun loadOrCreateKeyStore(): KeyStore {
        val file = File(context.filesDir, KEY_STORE_FILE)
        val keyStore = KeyStore.getInstance("PKCS12")
        if (file.exists()) {
            file.inputStream().use { keyStore.load(it, KEY_STORE_PASSWORD) }
            return keyStore
        }

        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val subject = X500Name("CN=${context.packageName}")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            subject,
            BigInteger.valueOf(now),
            Date(now),
            Date(now + VALIDITY_MS),
            subject,
            keyPair.public
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)

        keyStore.load(null, null)
        keyStore.setKeyEntry(KEY_ALIAS, keyPair.private, KEY_STORE_PASSWORD, arrayOf(certificate))
        file.outputStream().use { keyStore.store(it, KEY_STORE_PASSWORD) }
        return keyStore
    }
}
