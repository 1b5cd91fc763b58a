/*
 * Carries the parameters for starting the secure local server as a UTS object; only password and
 * audioWrappedCek are nullable, and decryptOnly defaults to false when omitted.
 */
package uts.sdk.modules.secureLocalServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SecureLocalServerStartOptions (
    @JsonNotNull
    open var appId: String,
    @JsonNotNull
    open var rootDir: String,
    @JsonNotNull
    open var pkgPath: String,
    open var password: String? = null,
    @JsonNotNull
    open var wrappedCek: String,
    open var audioWrappedCek: String? = null,
    @JsonNotNull
    open var entry: String,
    @JsonNotNull
    open var audioRoot: String,
    @JsonNotNull
    open var audioPkgPath: String,
    @JsonNotNull
    open var preferredPort: Number,
    @JsonNotNull
    open var decryptOnly: Boolean = false,
) : UTSObject()
