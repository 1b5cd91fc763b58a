/*
 * Runs the two modules by hand and prints what they return, without asserting anything. server()
 * starts the secure local server on a folder, or on packages made for this device's public key,
 * then keeps it open for a while and stops it. pick() opens the file chooser and plays the system
 * picker's answer back for files named on the command line. Every input comes from a -D system
 * property.
 */
package uni.app.UNI1D50AD6

import android.app.Activity
import io.dcloud.uts.UTSHostActivity
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider
import standin.DocumentProvider
import standin.PackageBackend
import uts.sdk.modules.secureLocalServer.SecureLocalServerStartOptionsJSONObject
import uts.sdk.modules.secureLocalServer.getPublicKeyByJs
import uts.sdk.modules.secureLocalServer.startSecureLocalServerByJs
import uts.sdk.modules.secureLocalServer.stopSecureLocalServerByJs
import uts.sdk.modules.srFileChoose.ChooseFileOptionsJSONObject
import uts.sdk.modules.srFileChoose.chooseFileFromModuleByJs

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
        // -Dsite is required: without it, error() throws and nothing starts. -Daudio is optional
        // and gives null when absent.
        val site = File(System.getProperty("site") ?: error("give -Dsite=DIR"))
        val audio = System.getProperty("audio")?.let(::File)
        // Every string option starts empty and the port starts at 0. The branch below then fills
        // in either package mode or folder mode.
        val options = SecureLocalServerStartOptionsJSONObject().apply {
            appId = "demo"; rootDir = ""; pkgPath = ""; wrappedCek = ""; entry = ""
            audioRoot = ""; audioPkgPath = ""; preferredPort = 0
        }
        // With -Dpack=true, the site and the optional audio folder are packed into .cpkg files in
        // a new temp folder. Each content key is wrapped for the public key printed above.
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
        // Holds the server open for -Dseconds so it can be visited from outside. For example, 30
        // gives 30000 ms. A missing value gives 0 and stops at once, and a non-number throws.
        Thread.sleep((System.getProperty("seconds") ?: "0").toLong() * 1000)
        println("stopped=" + stopSecureLocalServerByJs("demo"))
    }

    @Test
    fun pick() {
        // Comma-separated paths: "a.txt,b.pdf" becomes two Files, which the picker hands back as
        // ClipData.
        val picked = (System.getProperty("pick") ?: error("give -Dpick=FILE[,FILE...]")).split(",").map(::File)
        // Registers the provider that answers name and size queries for the content URIs that
        // pickerAnswer makes.
        Robolectric.setupContentProvider(DocumentProvider::class.java, DocumentProvider.AUTHORITY)
        // setup() runs onCreate, which makes this activity UTSAndroid's current activity for the
        // module to start the picker from.
        val host = Robolectric.buildActivity(UTSHostActivity::class.java).setup().get()
        chooseFileFromModuleByJs(ChooseFileOptionsJSONObject().apply {
            success = { res ->
                println("success: name=${res.name} size=${res.size} path=${res.path}")
                res.tempFiles.forEach { println("  ${it.name} (${it.size} bytes) ${it.path}") }
            }
            complete = { println("complete") }
        })
        // Robolectric records the picker intent instead of launching it. Reading
        // nextStartedActivityForResult takes that recorded request.
        val request = shadowOf(host).nextStartedActivityForResult
        println("picker started: ${request.intent.action}, request code ${request.requestCode}")
        // Replies with the module's own request code. onActivityResult then passes it through
        // UTSAndroid.dispatchActivityResult to the registered listener.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, DocumentProvider.pickerAnswer(picked))
    }
}
