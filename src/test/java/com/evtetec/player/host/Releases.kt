package com.evtetec.player.host

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkSigner
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Releases on the channel host (the stubs/ server): APKs built by aapt (pom.xml) and signed here, and
 * the channel file that offers them. Robolectric's PackageManager cannot read an APK: as a device's
 * would, the archive is read for real (apksig) and its package, version and signers are given to it.
 */
object Releases {
    const val CHANNEL = "android/channels/stable.json"
    private val keys = KeyStore.getInstance("PKCS12").apply {
        File("target/stub/signing.p12").inputStream().use { load(it, "changeit".toCharArray()) }
    }

    fun certificate(alias: String) = keys.getCertificate(alias) as X509Certificate

    /** [apk] of target/stub (update.apk, other.apk) signed with the key [alias]. */
    fun signed(apk: String, alias: String): ByteArray {
        val out = File.createTempFile("signed", ".apk")
        val signer = ApkSigner.SignerConfig.Builder(alias, keys.getKey(alias, "changeit".toCharArray()) as PrivateKey, listOf(certificate(alias))).build()
        ApkSigner.Builder(listOf(signer)).setInputApk(File("target/stub/$apk")).setOutputApk(out).setMinSdkVersion(23)
            .setV4SigningEnabled(false).build().sign()
        return out.readBytes().also { out.delete() }
    }

    /** The installed app is signed with [alias], as a device knows it. */
    fun installedSignedWith(alias: String) {
        val info = shadowOf(Host.app.packageManager).getInternalMutablePackageInfo(Host.app.packageName)
        info.signingInfo = signingInfo(listOf(certificate(alias)))
    }

    private fun signingInfo(certificates: List<X509Certificate>) =
        SigningInfo().also { shadowOf(it).setSignatures(certificates.map { c -> Signature(c.encoded) }.toTypedArray()) }

    /** Offers [apk] on the channel as version [versionCode]; [channel] can change the offer's fields. */
    fun publish(apk: ByteArray, versionCode: Int = 26, channel: JSONObject.() -> Unit = {}) {
        val url = Servers.put("releases.example", "android/player-$versionCode.apk", apk)
        val offer = JSONObject().put("schema", 1).put("versionCode", versionCode).put("versionName", "1.0.25")
            .put("url", url).put("sha256", Host.sha256(apk)).put("size", apk.size)
            .put("signerSha256", Host.sha256(certificate("release").encoded)).put("rolloutPercent", 100)
            .apply(channel)
        Servers.put("releases.example", CHANNEL, offer.toString().toByteArray())
        // Where the updater keeps the download: the host reads the archive when it is asked to.
        shadowOf(Host.app.packageManager).setPackageArchiveInfo(File(Host.app.filesDir, "update/$versionCode.apk").path, archive(apk))
    }

    private fun archive(apk: ByteArray): PackageInfo {
        val source = DataSources.asDataSource(ByteBuffer.wrap(apk))
        val manifest = ApkUtils.getAndroidManifest(source)
        val result = ApkVerifier.Builder(source).build().verify()
        return PackageInfo().apply {
            packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())
            longVersionCode = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate())
            signingInfo = signingInfo(if (result.isVerified) result.signerCertificates else emptyList())
        }
    }
}
