package uni.app.UNI1D50AD6

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreProvider
import standin.PackageBackend
import uts.sdk.modules.secureLocalServer.SecureLocalServerStartOptionsJSONObject
import uts.sdk.modules.secureLocalServer.getPublicKeyByJs
import uts.sdk.modules.secureLocalServer.startSecureLocalServerByJs
import uts.sdk.modules.secureLocalServer.stopSecureLocalServerByJs

/**
 * Does the app runtime's part in calling the modules, under Robolectric. Not picked up by the plain
 * test run; the README gives the commands.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun server() {
        AndroidKeyStoreProvider.install()
        val publicKey = getPublicKeyByJs()
        println(publicKey)
        val site = File(System.getProperty("site") ?: error("give -Dsite=DIR"))
        val audio = System.getProperty("audio")?.let(::File)
        val options = SecureLocalServerStartOptionsJSONObject().apply {
            appId = "demo"; rootDir = ""; pkgPath = ""; wrappedCek = ""; entry = ""
            audioRoot = ""; audioPkgPath = ""; preferredPort = 0
        }
        if (System.getProperty("pack") == "true") {
            val packages = Files.createTempDirectory("cpkg").toFile()
            options.pkgPath = File(packages, "site.cpkg").path
            options.wrappedCek = PackageBackend.pack(site, File(options.pkgPath), publicKey)
            if (audio != null) {
                options.audioPkgPath = File(packages, "audio.cpkg").path
                options.audioWrappedCek = PackageBackend.pack(audio, File(options.audioPkgPath), publicKey)
            }
            println("packed into $packages")
        } else {
            options.rootDir = site.path
            options.audioRoot = audio?.path ?: ""
        }
        val result = startSecureLocalServerByJs(options)
        println("success=${result.success}\nbaseUrl=${result.baseUrl}\nentryUrl=${result.entryUrl}")
        println("port=${result.port}\ntoken=${result.token}\nmessage=${result.message}")
        Thread.sleep((System.getProperty("seconds") ?: "0").toLong() * 1000)
        println("stopped=" + stopSecureLocalServerByJs("demo"))
    }
}
