/*
 * Reports the outcome of a server start: a success flag defaulting to false, base and entry URLs,
 * port, token and message, all non-null.
 */
package uts.sdk.modules.secureLocalServer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SecureLocalServerStartResult (
    @JsonNotNull
    open var success: Boolean = false,
    @JsonNotNull
    open var baseUrl: String,
    @JsonNotNull
    open var entryUrl: String,
    @JsonNotNull
    open var port: Number,
    @JsonNotNull
    open var token: String,
    @JsonNotNull
    open var message: String,
) : UTSObject()
