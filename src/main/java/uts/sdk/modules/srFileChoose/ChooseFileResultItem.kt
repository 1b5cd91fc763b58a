/*
 * Describes one picked file: its content URI string as path, its display name, and its size in
 * bytes, which is zero when unknown.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChooseFileResultItem (
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var name: String,
) : UTSObject()
