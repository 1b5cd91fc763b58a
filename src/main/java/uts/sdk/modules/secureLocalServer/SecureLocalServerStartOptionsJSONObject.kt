/*
 * Holds the same start-option fields as a UTSJSONObject subclass. The lateinit fields throw if
 * read before they are assigned, while password and audioWrappedCek default to null and
 * decryptOnly to false.
 */
package uts.sdk.modules.secureLocalServer

import io.dcloud.uts.UTSJSONObject

open class SecureLocalServerStartOptionsJSONObject : UTSJSONObject() {
    open lateinit var appId: String
    open lateinit var rootDir: String
    open lateinit var pkgPath: String
    open var password: String? = null
    open lateinit var wrappedCek: String
    open var audioWrappedCek: String? = null
    open lateinit var entry: String
    open lateinit var audioRoot: String
    open lateinit var audioPkgPath: String
    open lateinit var preferredPort: Number
    open var decryptOnly: Boolean = false
}
