/*
 * Starts, stops and lists nothing itself: each call forwards to SecureLocalServerNative, and the
 * reported result is rebuilt from what the native side returns. The public key comes from
 * KeystoreHelper, and the pair is created on first request. The ByJs functions copy JSON-shaped
 * options into the typed ones and delegate, so both entry points share one set of defaults and one
 * success rule.
 */
package uts.sdk.modules.secureLocalServer

fun startSecureLocalServer(options: SecureLocalServerStartOptions): SecureLocalServerStartResult {
    // Null password and audio wrapped key become empty strings before the native call;
    // preferredPort is narrowed with toInt.
    val password = options.password ?: ""
    val audioWrappedCek = options.audioWrappedCek ?: ""
    val nativeResult = SecureLocalServerNative.startServerNative(
        options.appId,
        options.rootDir,
        options.pkgPath,
        password,
        options.wrappedCek,
        audioWrappedCek,
        options.entry,
        options.audioRoot,
        options.audioPkgPath,
        options.preferredPort.toInt(),
        options.decryptOnly,
    )
    // Success is judged only by a non-empty baseUrl. The native message is passed through either
    // way, so a failed start returns success false with its message.
    return SecureLocalServerStartResult(
        success = nativeResult.baseUrl.isNotEmpty(),
        baseUrl = nativeResult.baseUrl,
        entryUrl = nativeResult.entryUrl,
        port = nativeResult.port,
        token = nativeResult.token,
        message = nativeResult.message,
    )
}

fun stopSecureLocalServer(appId: String): Boolean {
    return SecureLocalServerNative.stopServerNative(appId)
}

fun stopAllSecureLocalServers() {
    SecureLocalServerNative.stopAllServersNative()
}

fun getPublicKey(): String {
    // Creates the keystore pair on first use so the PEM read that follows finds a certificate;
    // later calls keep the existing pair.
    KeystoreHelper.ensureKeyPairGenerated()
    return KeystoreHelper.getPublicKeyPem()
}

fun startSecureLocalServerByJs(options: SecureLocalServerStartOptionsJSONObject): SecureLocalServerStartResult {
    // Each JSON field maps one-to-one, leaving null handling and the success rule to the shared
    // start path.
    return startSecureLocalServer(
        SecureLocalServerStartOptions(
            appId = options.appId,
            rootDir = options.rootDir,
            pkgPath = options.pkgPath,
            password = options.password,
            wrappedCek = options.wrappedCek,
            audioWrappedCek = options.audioWrappedCek,
            entry = options.entry,
            audioRoot = options.audioRoot,
            audioPkgPath = options.audioPkgPath,
            preferredPort = options.preferredPort,
            decryptOnly = options.decryptOnly,
        )
    )
}

fun stopSecureLocalServerByJs(appId: String): Boolean {
    return stopSecureLocalServer(appId)
}

fun stopAllSecureLocalServersByJs() {
    stopAllSecureLocalServers()
}

fun getPublicKeyByJs(): String {
    return getPublicKey()
}

fun registerPublicKeyByJs(token: String): Boolean {
    // 此接口不做实际操作，始终返回 true。
    return registerPublicKey(token)
}

fun registerPublicKey(token: String): Boolean {
    // 此接口不做实际操作，始终返回 true。
    return true
}
