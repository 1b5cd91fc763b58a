/*
 * Serves one app's static resources over HTTP/1.1 from a listener whose port the system assigns,
 * and hands back URLs on 127.0.0.1. The resources come either from a directory or from an
 * encrypted package that is decrypted fully into memory at start. startServerNative normalizes its
 * parameters, optionally decrypts the package through KeystoreHelper, registers a MountInfo under
 * the app id in the shared mounts map, and starts one accept thread if none is running. Each
 * connection gets its own daemon thread, which parses a GET request, checks the server token and
 * routes by the first path segment to a mount. Requests under the __audio__ segment are decrypted
 * per request from a separate package or read from an audio directory. The socket, port and token
 * change only inside synchronized methods, and the listener closes once no mount remains.
 */
package uts.sdk.modules.secureLocalServer

import android.util.Base64
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Android 端安全本地 HTTP 静态资源服务原生实现。
 */
object SecureLocalServerNative {
  private const val HOST = ""
  /**
   * Second path segment that marks a request as audio. Such requests skip the token check and are
   * served from the audio package or the audio root, never from the main resources.
   */
  private const val AUDIO_SEGMENT = "__audio__"

  /**
   * Per-app registration. packageEntries holds the decrypted main-package files keyed by
   * normalized relative path; when it is non-empty it answers every non-audio request, and rootDir
   * is not consulted.
   */
  private data class MountInfo(
    val rootDir: String,
    val pkgPath: String,
    val wrappedCek: String,
    val audioWrappedCek: String,
    val entry: String,
    val audioRoot: String,
    val packageEntries: ConcurrentHashMap<String, ByteArray>,
    val audioPkgPath: String
  )

  /**
   * On failure every URL field is empty, port is 0 and message carries the reason; on success
   * message is empty.
   */
  data class StartResult(
    val baseUrl: String,
    val entryUrl: String,
    val port: Int,
    val token: String,
    val message: String
  )

  private data class FileResponse(
    val statusCode: Int,
    val contentType: String,
    val body: ByteArray
  )

  /**
   * Keyed by the trimmed app id. Request threads look up the first URL segment here without
   * holding the object lock. Registering the same id again replaces the earlier mount.
   */
  private val mounts = ConcurrentHashMap<String, MountInfo>()

  /**
   * Assigned only inside synchronized methods. Request threads read currentPort and serverToken
   * without locking.
   */
  private var serverSocket: ServerSocket? = null
  private var currentPort: Int = 0
  private var serverToken: String = ""
  private var acceptThread: Thread? = null

  /**
   * 启动本地静态服务并注册应用。
   */
  @Synchronized
  fun startServerNative(
    appId: String,
    rootDir: String,
    pkgPath: String,
    password: String,
    wrappedCek: String,
    audioWrappedCek: String,
    entry: String,
    audioRoot: String,
    audioPkgPath: String,
    preferredPort: Int,
    decryptOnly: Boolean
  ): StartResult {
    // 参数归一化
    val normalizedAppId = appId.trim()
    val normalizedRootDir = normalizeDir(rootDir)
    val normalizedPkgPath = pkgPath.trim()
    // An empty or dot-only entry falls back to index.html; for example "./" normalizes to "" and
    // becomes "index.html".
    val normalizedEntry = normalizeRelativePath(entry).ifEmpty { "index.html" }
    val normalizedAudioRoot = normalizeDir(audioRoot)
    val normalizedAudioPkgPath = audioPkgPath.trim()

    // 校验参数
    if (normalizedAppId.isEmpty() || (normalizedRootDir.isEmpty() && normalizedPkgPath.isEmpty())) {
      return StartResult("", "", 0, "", "缺少本地服务必要参数")
    }

    val normalizedWrappedCek = wrappedCek.trim()
    // The package is decrypted before the mount is registered. A bad key or a corrupt package
    // therefore returns its message and leaves mounts and the listener untouched.
    val packageEntries = if (normalizedPkgPath.isNotEmpty()) {
      try {
        loadPackageEntries(normalizedPkgPath, normalizedWrappedCek)
      } catch (error: Throwable) {
        return StartResult("", "", 0, "", error.message ?: "")
      }
    } else {
      ConcurrentHashMap()
    }

    // decryptOnly：只验证 CEK，不启动 HTTP server
    if (decryptOnly) {
      // The decrypted entries are discarded here. An empty message with port 0 means the key
      // unwrapped and every entry decrypted.
      return StartResult("", "", 0, "", "")
    }

    // 注册应用并启动服务
    mounts[normalizedAppId] = MountInfo(
      rootDir = normalizedRootDir,
      pkgPath = normalizedPkgPath,
      wrappedCek = normalizedWrappedCek,
      audioWrappedCek = audioWrappedCek.trim(),
      entry = normalizedEntry,
      audioRoot = normalizedAudioRoot,
      packageEntries = packageEntries,
      audioPkgPath = normalizedAudioPkgPath
    )

    // If a listener is already running, its port and token are reused, so every app shares one
    // port and one token. preferredPort is passed in but not used for binding.
    val startError = ensureServerStarted(preferredPort)
    if (startError.isNotEmpty()) {
      // Removes the registration so that a failed start leaves no mount behind.
      mounts.remove(normalizedAppId)
      return StartResult("", "", 0, "", startError)
    }

    val baseUrl = "http://127.0.0.1:$currentPort"
    return StartResult(
      baseUrl = baseUrl,
      entryUrl = "$baseUrl/$normalizedAppId/$normalizedEntry",
      port = currentPort,
      token = serverToken,
      message = ""
    )
  }

  /**
   * 停止指定应用注册，并在无剩余注册时关闭端口。
   */
  @Synchronized
  fun stopServerNative(appId: String): Boolean {
    // Trimmed the same way as at registration, so the ids match.
    val removed = mounts.remove(appId.trim()) != null
    // Closes the listener whenever nothing remains mounted, even if this id was not registered.
    if (mounts.isEmpty()) {
      closeServerLocked()
    }
    return removed
  }

  /**
   * 停止全部本地服务。
   */
  @Synchronized
  fun stopAllServersNative() {
    mounts.clear()
    closeServerLocked()
  }

  /**
   * 确保嵌入式 HTTP 服务已启动。
   */
  @Synchronized
  private fun ensureServerStarted(preferredPort: Int): String {
    // Reuse path: an open socket with a known port keeps the current token.
    if (serverSocket != null && currentPort > 0 && !serverSocket!!.isClosed) {
      return ""
    }

    return try {
      val socket = ServerSocket()
      socket.reuseAddress = true
      // port=0 让操作系统分配可用端口，避免固定端口冲突。
      socket.bind(InetSocketAddress(InetAddress.getByName(HOST), 0))
      serverSocket = socket
      currentPort = socket.localPort
      // A fresh 32-hex-character token is made on each bind, so tokens handed out before a restart
      // no longer match.
      serverToken = UUID.randomUUID().toString().replace("-", "")

      // The daemon thread does not keep the process alive. It ends when closeServerLocked closes
      // this socket.
      acceptThread = thread(name = "secure-local-server-$currentPort", isDaemon = true) {
        acceptLoop(socket)
      }
      ""
    } catch (error: Throwable) {
      error.message ?: ""
    }
  }

  /**
   * 接收外部连接并交给处理线程。
   */
  private fun acceptLoop(socket: ServerSocket) {
    // Once the socket is closed, accept throws and the catch breaks out of the loop. Any other
    // accept failure is ignored and the loop tries again.
    while (!socket.isClosed) {
      try {
        val client = socket.accept()
        // One thread per connection with no upper bound. Each thread handles exactly one request,
        // because every response carries Connection: close.
        thread(isDaemon = true) {
          handleClient(client)
        }
      } catch (_: Throwable) {
        if (socket.isClosed) {
          break
        }
      }
    }
  }

  /**
   * 解析 HTTP 请求并写回响应。
   */
  private fun handleClient(socket: Socket) {
    try {
      // A read that stalls for more than 5 seconds throws. The outer catch then attempts a 500
      // response before the socket is closed.
      socket.soTimeout = 5000
      val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
      // Only the request line and the headers are read; any request body is ignored.
      val requestLine = reader.readLine() ?: ""
      if (requestLine.isEmpty()) {
        writeTextResponse(socket.getOutputStream(), 400, "Bad Request")
        return
      }

      // Header names are lowercased, and a repeated header keeps its last value.
      val headers = mutableMapOf<String, String>()
      while (true) {
        val line = reader.readLine() ?: break
        if (line.isEmpty()) {
          break
        }
        val index = line.indexOf(':')
        if (index > 0) {
          val name = line.substring(0, index).trim().lowercase(Locale.ROOT)
          val value = line.substring(index + 1).trim()
          headers[name] = value
        }
      }

      val parts = requestLine.split(" ")
      // The request line is split on single spaces. For example, "GET /demo/a.js?token=x HTTP/1.1"
      // gives the method GET and the target "/demo/a.js?token=x". Any method other than GET gets
      // 405.
      if (parts.size < 2 || parts[0] != "GET") {
        writeTextResponse(socket.getOutputStream(), 405, "Method Not Allowed")
        return
      }

      val rawPath = parts[1]
      val queryIndex = rawPath.indexOf('?')
      // The query is cut off only when '?' comes after the first character. If decoding fails, the
      // raw path is used with its query and fragment removed.
      val path = try {
        URLDecoder.decode(if (queryIndex > 0) rawPath.substring(0, queryIndex) else rawPath, "UTF-8")
      } catch (_: Throwable) {
        rawPath.substringBefore('?').substringBefore('#')
      }

      // token 校验：请求头中的 token 优先，未携带该请求头时取查询参数
      val queryString = if (queryIndex > 0) rawPath.substring(queryIndex + 1) else ""
      val tokenFromHeader = headers["x-secure-token"]
      val tokenFromQuery = extractQueryParam(queryString, "token") ?: ""
      // A token header that is present wins even when it is wrong and the query token is right.
      val providedToken = tokenFromHeader ?: tokenFromQuery
      // 音频子资源（__audio__ 段）不校验 token
      val pathSegments = path.trimStart('/').split('/').filter { it.isNotEmpty() }
      // Tested on the decoded path; for example, /demo/__audio__/a.mp3 skips the token check.
      val isAudioSubResource = pathSegments.size > 1 && pathSegments[1] == AUDIO_SEGMENT
      // 同页子资源以 Referer 判定放行：Referer 指向本服务时不校验 token
      val refererUrl = headers["referer"] ?: ""
      val isSameOriginSubResource = refererUrl.isNotEmpty() && refererUrl.startsWith("http://127.0.0.1:$currentPort/")
      // 有 token 配置且非例外情况：校验 token，不匹配返回 403。
      if (!isAudioSubResource && !isSameOriginSubResource && serverToken.isNotEmpty() && providedToken != serverToken) {
        writeTextResponse(socket.getOutputStream(), 403, "Forbidden")
        return
      }

      // Receives the decoded path with the query already removed.
      val response = resolveResponse(path)
      writeBinaryResponse(
        socket.getOutputStream(),
        response.statusCode,
        response.contentType,
        response.body
      )
    } catch (error: Throwable) {
      // A best-effort 500 carrying the exception message. Write errors, for example after the
      // client has closed, are swallowed.
      try {
        writeTextResponse(socket.getOutputStream(), 500, error.message ?: "Internal Server Error")
      } catch (_: Throwable) {
      }
    } finally {
      try {
        // The socket is closed on every path, which matches the Connection: close header.
        socket.close()
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * 提取 URL 查询参数中的指定键值（简单解析，不依赖 android.net.Uri）
   */
  private fun extractQueryParam(query: String, key: String): String? {
    // Returns the first pair whose decoded key equals key. For example, "a=1&token=ab%20c" gives
    // "ab c", and a bare "token" gives "".
    if (query.isEmpty()) return null
    val pairs = query.split("&")
    for (pair in pairs) {
      val eqIndex = pair.indexOf('=')
      val k = try {
        URLDecoder.decode(if (eqIndex > 0) pair.substring(0, eqIndex) else pair, "UTF-8")
      } catch (_: Throwable) {
        pair.substringBefore('=')
      }
      if (k == key) {
        // A missing or trailing '=' yields an empty value.
        val rawV = if (eqIndex >= 0 && eqIndex < pair.length - 1) pair.substring(eqIndex + 1) else ""
        return try {
          URLDecoder.decode(rawV, "UTF-8")
        } catch (_: Throwable) {
          rawV
        }
      }
    }
    return null
  }

  /**
   * 根据请求路径映射到某个应用的入口文件或资源文件。
   */
  private fun resolveResponse(path: String): FileResponse {
    val trimmed = path.trimStart('/')
    // Empty segments are dropped, so "//demo///x.js" routes the same as "/demo/x.js".
    val segments = trimmed.split('/').filter { it.isNotEmpty() }
    if (segments.isEmpty()) {
      return textResponse(404, "Not Found")
    }

    val appId = segments[0]
    // An unknown app gets "App Not Found", which is distinct from the 404 for a missing file.
    val mount = mounts[appId] ?: return textResponse(404, "App Not Found")

    // 音频请求路由
    val isAudioRequest = segments.size > 1 && segments[1] == AUDIO_SEGMENT
    val relativePath = if (isAudioRequest) {
      // For example, /demo/__audio__/ch1/a.mp3 gives "ch1/a.mp3". The audio package lookup uses
      // this path without normalization.
      segments.drop(2).joinToString("/")
    } else {
      segments.drop(1).joinToString("/")
    }

    // packageEntries 优先分支（仅限主资源，音频不走它）
    val normalizedRelativePath = normalizeRelativePath(relativePath)
    // When the package has entries, a non-audio request never falls through to rootDir. A miss is
    // a 404 even if the file exists on disk.
    if (!isAudioRequest && mount.packageEntries.isNotEmpty()) {
      // An empty path serves mount.entry, which was normalized the same way as the package keys.
      val requestedPath = if (normalizedRelativePath.isEmpty()) mount.entry else normalizedRelativePath
      val data = mount.packageEntries[requestedPath]
      if (data != null) {
        val contentType = guessMimeType(requestedPath)
        val patched = maybePatchHtmlResponse(requestedPath, data)
        return FileResponse(200, contentType, patched)
      }
      return textResponse(404, "File Not Found")
    }

    // .cpkg 音频分支
    if (isAudioRequest && mount.audioPkgPath.isNotEmpty()) {
      return try {
        val decrypted = seekAndDecryptAudio(mount.audioPkgPath, relativePath, mount.audioWrappedCek)
        FileResponse(200, guessMimeType(relativePath), decrypted)
      } catch (e: Throwable) {
        textResponse(404, "Audio Not Found")
      }
    }

    // 资源文件路由
    val targetFile = if (isAudioRequest) {
      // With no audio package, audio comes from audioRoot. An empty audioRoot makes
      // resolveFilePath return null, which leads to a 404.
      resolveFilePath(mount.audioRoot, relativePath)
    } else {
      resolveFilePath(mount.rootDir, if (relativePath.isEmpty()) mount.entry else relativePath)
    }

    if (targetFile == null || !targetFile.exists() || !targetFile.isFile) {
      return textResponse(404, "File Not Found")
    }

    val contentType = guessMimeType(targetFile.name)
    // The whole file is read into memory and always returned as a single 200 response.
    return FileResponse(200, contentType, targetFile.readBytes())
  }

  /**
   * 将请求相对路径安全拼接到根目录下，防止目录穿越。
   */
  private fun resolveFilePath(rootDir: String, relativePath: String): File? {
    if (rootDir.isEmpty()) {
      return null
    }

    val root = File(rootDir)
    if (!root.exists()) {
      return null
    }

    val normalized = normalizeRelativePath(relativePath)
    // An empty path maps to index.html directly under root; the caller substitutes mount.entry
    // first for the main resources.
    val target = File(root, if (normalized.isEmpty()) "index.html" else normalized)
    val rootCanonical = root.canonicalFile
    val targetCanonical = target.canonicalFile
    val rootPath = rootCanonical.path
    val targetPath = targetCanonical.path

    // Canonical paths resolve ".." and symlinks. The target is accepted only if it equals root or
    // starts with root plus a separator, so for root /data/app a path in /data/app2 is rejected.
    return if (targetPath == rootPath || targetPath.startsWith(rootPath + File.separator)) {
      targetCanonical
    } else {
      null
    }
  }

  /**
   * 规范化相对资源路径，过滤 . 与 ..，避免逃逸根目录。
   */
  private fun normalizeRelativePath(path: String): String {
    // For example, "\a\..\b/./c.js" becomes "a/b/c.js". ".." segments are dropped rather than
    // resolved, so "a/../b" becomes "a/b".
    return path.replace('\\', '/')
      .trim()
      .trimStart('/')
      .split('/')
      .filter { it.isNotEmpty() && it != "." && it != ".." }
      .joinToString("/")
  }

  /**
   * 规范化服务根目录路径，统一分隔符并去掉尾部斜杠。
   */
  private fun normalizeDir(path: String): String {
    // For example, "C:\www\" becomes "C:/www". Only trailing slashes are trimmed, and leading ones
    // are kept.
    return path.replace('\\', '/')
      .trim()
      .trimEnd('/')
  }

  /**
   * 加载 .cpkg 包条目到内存。
   */
  private fun loadPackageEntries(pkgPath: String, normalizedWrappedCek: String): ConcurrentHashMap<String, ByteArray> {

    // Package layout: a 4-byte big-endian index length, a UTF-8 JSON index whose entries array
    // holds fileName, offset and length, then the data region. Offsets count from the start of the
    // data region.
    val pkgFile = File(pkgPath)
    if (!pkgFile.exists() || !pkgFile.isFile) {
      throw IllegalArgumentException("加密包不存在：$pkgPath")
    }
    if (pkgFile.length() < 4) {
      throw IllegalArgumentException("加密包太短")
    }

    // An empty key and a failed unwrap produce the same message.
    if (normalizedWrappedCek.isEmpty()) {
      throw IllegalArgumentException("请先登录后再使用此工具")
    }
    val unwrappedCEK = try {
      KeystoreHelper.unwrapCEK(Base64.decode(normalizedWrappedCek, Base64.DEFAULT))
    } catch (_: Throwable) {
      throw IllegalArgumentException("请先登录后再使用此工具")
    }

      RandomAccessFile(pkgFile, "r").use { raf ->
        val header = ByteArray(4)
        raf.readFully(header)
        // Big-endian; for example, the bytes 00 00 01 00 give 256, so the data region starts at
        // byte 260.
        val indexLength = ((header[0].toInt() and 0xFF) shl 24) or
          ((header[1].toInt() and 0xFF) shl 16) or
          ((header[2].toInt() and 0xFF) shl 8) or
          (header[3].toInt() and 0xFF)
        val dataStart = 4L + indexLength
        // The index must be 1 to 1048576 bytes long and must fit inside the file.
        if (indexLength <= 0 || indexLength > 1024 * 1024 || dataStart > pkgFile.length()) {
          throw IllegalArgumentException("加密包索引长度无效")
        }

        val indexBytes = ByteArray(indexLength)
        raf.readFully(indexBytes)
        val indexJson = try {
          JSONObject(String(indexBytes, StandardCharsets.UTF_8))
        } catch (_: Throwable) {
          throw IllegalArgumentException("加密包索引无法解析")
        }
        val entries = indexJson.getJSONArray("entries")
        val resultMap = ConcurrentHashMap<String, ByteArray>()

        for (i in 0 until entries.length()) {
          val entry = entries.getJSONObject(i)
          // Keys are normalized so they match the lookups in resolveResponse. Names that normalize
          // to empty are skipped, and a duplicate name keeps the later entry.
          val fileName = normalizeRelativePath(entry.getString("fileName"))
          if (fileName.isEmpty()) {
            continue
          }
          val offset = entry.getLong("offset")
          val entryLength = entry.getInt("length")
          // A non-positive length maps to empty content without any decryption.
          if (entryLength <= 0) {
            resultMap[fileName] = ByteArray(0)
            continue
          }
          raf.seek(dataStart + offset)
          val encrypted = ByteArray(entryLength)
          raf.readFully(encrypted)
          // Each entry is decrypted on its own with the unwrapped key. One failure aborts the
          // whole load, and startServerNative reports it as the message.
          resultMap[fileName] = KeystoreHelper.aesGcmDecrypt(encrypted, unwrappedCEK)
        }
        // Reached when every name normalized to empty or the index has no entries.
        if (resultMap.isEmpty()) {
          throw IllegalArgumentException("加密包没有条目")
        }
        return resultMap
      }
  }

  /**
   * 按需从 .cpkg 解密单个音频文件。
   */
  fun seekAndDecryptAudio(pkgPath: String, fileName: String, wrappedCek: String): ByteArray {
    // Unlike loadPackageEntries, this path does no length checks on the file or the index.
    val pkgFile = File(pkgPath)
    if (!pkgFile.exists()) {
      throw IllegalArgumentException("")
    }

    // An empty or bad key surfaces as an exception; resolveResponse turns it into a 404.
    val unwrappedCEK = try {
      KeystoreHelper.unwrapCEK(Base64.decode(wrappedCek, Base64.DEFAULT))
    } catch (error: Throwable) {
      throw IllegalArgumentException(error.message.toString())
    }

    RandomAccessFile(pkgFile, "r").use { raf ->
      // 读取 [4字节 headerLength][JSON Header]
      val headerLengthBytes = ByteArray(4)
      raf.readFully(headerLengthBytes)
      val indexLength = ((headerLengthBytes[0].toInt() and 0xFF) shl 24) or
        ((headerLengthBytes[1].toInt() and 0xFF) shl 16) or
        ((headerLengthBytes[2].toInt() and 0xFF) shl 8) or
        (headerLengthBytes[3].toInt() and 0xFF)

      val indexBytes = ByteArray(indexLength)
      raf.readFully(indexBytes)
      val indexJson = JSONObject(String(indexBytes, StandardCharsets.UTF_8))
      val dataStart = 4L + indexLength
      val entries = indexJson.getJSONArray("entries")

      // 精确匹配优先
      var offset: Long = -1L
      var entryLength: Int = 0
      var found = false
      // An exact comparison against the raw fileName from the index, without normalization.
      for (i in 0 until entries.length()) {
        val entry = entries.getJSONObject(i)
        val entryFileName = entry.getString("fileName")
        if (entryFileName == fileName) {
          offset = entry.getLong("offset")
          entryLength = entry.getInt("length")
          found = true
          break
        }
      }

      if (!found) {
        // 取条目路径末尾的文件名部分与请求文件名一致的第一项
        for (i in 0 until entries.length()) {
          val entry = entries.getJSONObject(i)
          val entryFileName = entry.getString("fileName")
          // Fallback match on the last path part; for example, a request for "a.mp3" matches the
          // entry "ch1/a.mp3". The first match in index order wins.
          if (entryFileName.substringAfterLast('/') == fileName) {
            offset = entry.getLong("offset")
            entryLength = entry.getInt("length")
            found = true
            break
          }
        }
      }

      if (!found) {
        throw IllegalArgumentException(fileName)
      }

      // Seek 到数据区定位音频条目，读取并解密
      raf.seek(dataStart + offset)
      val encryptedData = ByteArray(entryLength)
      raf.readFully(encryptedData)
      return KeystoreHelper.aesGcmDecrypt(encryptedData, unwrappedCEK)
    }
  }

  /**
   * 构造一个纯文本错误响应。
   */
  private fun textResponse(statusCode: Int, text: String): FileResponse {
    return FileResponse(statusCode, "text/plain; charset=utf-8", text.toByteArray(StandardCharsets.UTF_8))
  }

  /**
   * 向客户端写入文本 HTTP 响应。
   */
  private fun writeTextResponse(
    outputStream: OutputStream,
    statusCode: Int,
    text: String
  ) {
    writeBinaryResponse(outputStream, statusCode, "text/plain; charset=utf-8", text.toByteArray(StandardCharsets.UTF_8))
  }

  /**
   * 向客户端写入二进制 HTTP 响应。
   */
  private fun writeBinaryResponse(
    outputStream: OutputStream,
    statusCode: Int,
    contentType: String,
    body: ByteArray
  ) {
    // Codes not listed here get "Internal Server Error" as their reason phrase.
    val statusText = when (statusCode) {
      200 -> ""
      403 -> "Forbidden"
      404 -> "Not Found"
      405 -> "Method Not Allowed"
      400 -> "Bad Request"
      else -> "Internal Server Error"
    }
    // Content-Length comes from the body size. Every response closes the connection and forbids
    // caching.
    val headers = buildString {
      append("HTTP/1.1 ").append(statusCode).append(' ').append(statusText).append("\r\n")
      append("Content-Type: ").append(contentType).append("\r\n")
      append("Content-Length: ").append(body.size).append("\r\n")
      append("Connection: close\r\n")
      append("Cache-Control: no-store\r\n")
      append("\r\n")
    }
    outputStream.write(headers.toByteArray(StandardCharsets.UTF_8))
    outputStream.write(body)
    outputStream.flush()
  }

  /**
   * 根据扩展名推断常见资源的 Content-Type。
   */
  private fun guessMimeType(fileName: String): String {
    // Matching is case-insensitive, so "A.PNG" gives image/png. Unknown extensions fall back to
    // application/octet-stream.
    val lower = fileName.lowercase(Locale.ROOT)
    return when {
      lower.endsWith(".html") || lower.endsWith(".htm") -> "text/html; charset=utf-8"
      lower.endsWith(".js") -> "application/javascript; charset=utf-8"
      lower.endsWith(".css") -> "text/css; charset=utf-8"
      lower.endsWith(".json") -> "application/json; charset=utf-8"
      lower.endsWith(".svg") -> "image/svg+xml"
      lower.endsWith(".png") -> "image/png"
      lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
      lower.endsWith(".gif") -> "image/gif"
      lower.endsWith(".webp") -> "image/webp"
      lower.endsWith(".ico") -> "image/x-icon"
      lower.endsWith(".mp3") -> "audio/mpeg"
      lower.endsWith(".wav") -> "audio/wav"
      lower.endsWith(".ogg") -> "audio/ogg"
      lower.endsWith(".mp4") -> "video/mp4"
      lower.endsWith(".txt") -> "text/plain; charset=utf-8"
      else -> "application/octet-stream"
    }
  }

  /**
   * 关闭当前 ServerSocket，并清空运行状态。
   */
  @Synchronized
  private fun closeServerLocked() {
    // Closing the socket makes accept throw and ends acceptLoop. Client threads that are already
    // running finish on their own.
    try {
      serverSocket?.close()
    } catch (_: Throwable) {
    }
    serverSocket = null
    // A zero port makes the next ensureServerStarted bind again with a new token. serverToken
    // itself is not cleared here.
    currentPort = 0
    acceptThread = null
  }

  /**
   * 对需要处理的 HTML 入口响应进行注入；当前实现保持恒等输出。
   */
  private fun maybePatchHtmlResponse(entryPath: String, body: ByteArray): ByteArray {
    return body
  }
}
