/*
 * Runs the secure local server against real sockets on 127.0.0.1. Each test writes a small site
 * and audio folder, starts a server through start(), which records its port, then sends raw
 * HTTP/1.1 text and reads the status from the reply. The tests cover folder and package serving,
 * the token and Referer access rule, audio, key errors, decrypt-only mode, port sharing and the
 * public key. @After stops every server and deletes the files, so neither carries over into the
 * next test.
 */
package uts.sdk.modules.secureLocalServer

import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreProvider
import standin.PackageBackend

@RunWith(RobolectricTestRunner::class)
class SecureLocalServerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temp folder.
     */
    private val work: File = Files.createTempDirectory("server").toFile()
    private val site = File(work, "site")
    private val audio = File(work, "audio")
    private var port = 0

    @Before
    fun makeFolders() {
        AndroidKeyStoreProvider.install()
        File(site, "css").mkdirs()
        File(site, "index.html").writeText("<h1>entry</h1>")
        File(site, "css/style.css").writeText("h1 {}")
        File(site, "app.js").writeText("go()")
        // Lies one level above the served root, as the target of the ../ request in
        // folderPathsAndTypes.
        File(work, "secret.txt").writeText("outside")
        File(audio, "songs").mkdirs()
        File(audio, "songs/a.mp3").writeText("sound")
    }

    @After
    fun stopAll() {
        stopAllSecureLocalServersByJs()
        work.deleteRecursively()
    }

    /**
     * All options are blanked first and configure() then overrides them. The port is kept so that
     * send() reaches whichever server started last.
     */
    private fun start(configure: SecureLocalServerStartOptionsJSONObject.() -> Unit) =
        startSecureLocalServerByJs(SecureLocalServerStartOptionsJSONObject().apply {
            appId = "demo"; rootDir = ""; pkgPath = ""; wrappedCek = ""; entry = ""
            audioRoot = ""; audioPkgPath = ""; preferredPort = 0
            configure()
        }).also { port = it.port.toInt() }

    private fun pack(folder: File) = File(work, folder.name + ".cpkg").let { it.path to PackageBackend.pack(folder, it, getPublicKeyByJs()) }

    /**
     * shutdownOutput marks the end of the request, and readBytes then blocks until the server
     * closes the connection.
     */
    private fun send(request: String): String = Socket("127.0.0.1", port).use {
        it.getOutputStream().write(request.toByteArray())
        it.shutdownOutput()
        it.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

    private fun get(path: String, vararg headers: String) =
        send("GET $path HTTP/1.1\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n")

    /** A listening socket closed under a blocked accept() lingers until that thread wakes. */
    private fun portCloses() = (1..50).any {
        Thread.sleep(20)
        runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException
    }

    /**
     * For "HTTP/1.1 200 OK", characters 9 to 11 are "200". An empty or shorter reply throws
     * instead.
     */
    private fun status(response: String) = response.substring(9, 12).toInt()

    @Test
    fun servesFolder() {
        val result = start { rootDir = site.path; entry = "index.html" }
        assertTrue(result.message, result.success)
        assertEquals("http://127.0.0.1:$port", result.baseUrl)
        assertEquals("http://127.0.0.1:$port/demo/index.html", result.entryUrl)
        val entry = get("/demo/", "x-secure-token: ${result.token}")
        assertEquals(200, status(entry))
        assertTrue(entry.contains("Content-Type: text/html") && entry.endsWith("<h1>entry</h1>"))
    }

    @Test
    fun folderPathsAndTypes() {
        val token = "x-secure-token: " + start { rootDir = site.path }.token
        assertTrue(get("/demo/css/style.css", token).contains("Content-Type: text/css"))
        assertTrue(get("/demo/app.js", token).contains("Content-Type: application/javascript"))
        // Climbing out of the root is expected to give 404, even with a valid token.
        assertEquals(404, status(get("/demo/../secret.txt", token)))
        assertEquals(404, status(get("/demo/missing.html", token)))
        assertEquals(404, status(get("/other/index.html", token)))
        // A blank appId is expected to make start fail.
        assertFalse(start { appId = " " ; rootDir = site.path }.success)
    }

    @Test
    fun accessRule() {
        val result = start { rootDir = site.path; audioRoot = audio.path }
        // No token, or a wrong one, gives 403. A right token is accepted as a header or as a
        // ?token= query.
        assertEquals(403, status(get("/demo/index.html")))
        assertEquals(403, status(get("/demo/index.html", "x-secure-token: wrong")))
        assertEquals(200, status(get("/demo/index.html", "x-secure-token: ${result.token}")))
        assertEquals(200, status(get("/demo/index.html?token=${result.token}")))
        // A Referer equal to the entry URL is admitted without a token, but any other Referer is
        // refused.
        assertEquals(200, status(get("/demo/app.js", "Referer: ${result.entryUrl}")))
        assertEquals(403, status(get("/demo/app.js", "Referer: http://elsewhere.test/")))
        // Audio under __audio__ is expected to need neither a token nor a Referer.
        assertEquals(200, status(get("/demo/__audio__/songs/a.mp3")))
        assertEquals(405, status(send("POST /demo/index.html HTTP/1.1\r\n\r\n")))
        // An empty send closes output at once, so the server gets no request line and answers 400.
        assertEquals(400, status(send("")))
    }

    @Test
    fun servesEncryptedPackage() {
        val (path, cek) = pack(site)
        val result = start { pkgPath = path; wrappedCek = cek }
        assertTrue(result.message, result.success)
        val token = "x-secure-token: " + result.token
        assertTrue(get("/demo/", token).endsWith("<h1>entry</h1>"))
        assertTrue(get("/demo/css/style.css", token).run { contains("Content-Type: text/css") && endsWith("h1 {}") })
        assertEquals(404, status(get("/demo/missing.html", token)))
    }

    @Test
    fun packageNeedsItsKey() {
        val (path, goodKey) = pack(site)
        // An empty key and a reversed (hence wrong) wrapped key must both fail with the same fixed
        // message.
        for (cek in listOf("", goodKey.reversed())) {
            val result = start { pkgPath = path; wrappedCek = cek }
            assertFalse(result.success)
            assertEquals("请先登录后再使用此工具", result.message)
        }
        // A missing package gives a different message that ends with the package path.
        assertEquals("加密包不存在：${work.path}/none.cpkg", start { pkgPath = "${work.path}/none.cpkg"; wrappedCek = "x" }.message)
    }

    @Test
    fun servesEncryptedAudio() {
        val (path, cek) = pack(audio)
        start { rootDir = site.path; audioPkgPath = path; audioWrappedCek = cek }
        val byPath = get("/demo/__audio__/songs/a.mp3")
        assertTrue(byPath.contains("Content-Type: audio/mpeg") && byPath.endsWith("sound"))
        // The audio file is also found by its bare name, without the songs folder, while an
        // unknown name gives 404.
        assertTrue(get("/demo/__audio__/a.mp3").endsWith("sound"))
        assertEquals(404, status(get("/demo/__audio__/b.mp3")))
    }

    @Test
    fun decryptOnlyStartsNoServer() {
        val (path, cek) = pack(site)
        val checked = start { pkgPath = path; wrappedCek = cek; decryptOnly = true }
        // decryptOnly only checks the package: success is false, baseUrl and message are empty,
        // and the port is 0. A bad key still reports the fixed message.
        assertEquals(listOf(false, "", 0, ""), listOf(checked.success, checked.baseUrl, checked.port, checked.message))
        assertEquals("请先登录后再使用此工具", start { pkgPath = path; wrappedCek = ""; decryptOnly = true }.message)
    }

    @Test
    fun portClosesAfterLastStop() {
        val token = "x-secure-token: " + start { rootDir = site.path }.token
        // A second appId shares the first's port. Stopping one leaves the other served, stopping
        // twice gives false, and the port closes only after the last stop.
        assertEquals(port, start { appId = "second"; rootDir = site.path }.port)
        assertTrue(stopSecureLocalServerByJs("demo"))
        assertFalse(stopSecureLocalServerByJs("demo"))
        assertEquals(404, status(get("/demo/index.html", token)))
        assertEquals(200, status(get("/second/index.html", token)))
        assertTrue(stopSecureLocalServerByJs("second"))
        assertTrue(portCloses())
        // stopAll must close the port as well.
        start { rootDir = site.path }
        stopAllSecureLocalServersByJs()
        assertTrue(portCloses())
    }

    @Test
    fun publicKeyIsOneRsa2048Pair() {
        val pem = getPublicKeyByJs()
        assertEquals(pem, getPublicKeyByJs())
        val body = pem.removePrefix("-----BEGIN PUBLIC KEY-----\n").removeSuffix("\n-----END PUBLIC KEY-----")
        // The PEM body is wrapped at 64 characters per line, and repeated calls give the same key.
        assertTrue(body.lines().all { it.length <= 64 })
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)))
        assertEquals(2048, (key as RSAPublicKey).modulus.bitLength())
        // Registering is expected to report true for any string.
        assertTrue(registerPublicKeyByJs("any"))
    }
}
